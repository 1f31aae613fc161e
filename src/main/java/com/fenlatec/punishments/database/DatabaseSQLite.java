/*
 * Stores and reads player punishment records in a local SQLite file through plain JDBC, keeping
 * one shared Connection that every method reopens on its own when it is null or closed.
 * getSQLConnection creates the file and its three tables the first time it finds the file missing.
 * insertPunishment turns the punished name and the punisher's name into row ids, adding rows to
 * punish_users and punish_punishers as needed, then writes one punish_punishments row that links
 * them. checkUser joins the three tables and sends the matching history straight to a player as
 * chat lines. Failures are logged rather than thrown, and show up as null, 0 or false returns.
 */
package com.fenlatec.punishments.database;

import com.fenlatec.punishments.PunishmentsManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DatabaseSQLite {
    /**
     * Supplies the data folder for the file and the logger that every catch block writes to.
     */
    PunishmentsManager plugin;
    /**
     * Shared by every method below; null until the first open, and replaced whenever a method
     * finds it null or closed.
     */
    Connection connection = null;
    File databaseFile;
    
    public DatabaseSQLite(PunishmentsManager plugin) {
        this.plugin = plugin;
        // Every fallback reconnect builds its JDBC URL from this file.
        databaseFile = new File(plugin.getDataFolder(), "Punishments.db");
    }
    
    /**
     * Returns the stored connection while it is open; otherwise it loads the SQLite driver and
     * opens a new one on the file. When the file is missing, it creates an empty file and the
     * tables and returns null on that call. By then createTables has opened and stored a
     * connection, so the next call returns that one.
     */
    public Connection getSQLConnection() {
        //Check if file exists
        if (databaseFile.exists()) {
            //Exists
            try {
                //Check connection
                if (connection != null && !connection.isClosed()) {
                    //Connection is open
                    plugin.getLogger().info("Connected to Punishment.db.");
                    // Logged on every call that hands back a connection, not only when one is
                    // opened.
                    return connection;
                }
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                // A File turned into a string gives its path, so the URL points at Punishments.db
                // inside the plugin's data folder.
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                plugin.getLogger().info("Connected to Punishment.db.");
                return connection;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
            } catch (ClassNotFoundException ex) {
                plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
            }
        } else {
            //Doesn't exist
            try {
                plugin.getLogger().info("Database doesn't exist.");
                plugin.getLogger().info("Creating \"Punishments.db\".");
                // createNewFile makes a zero-length file, which the SQLite driver opens as a new
                // empty database, so the tables are written into it.
                databaseFile.createNewFile();
                createTables();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "File write error: Punishments.db");
            }
        }
        // Reached after a logged failure, or on the call that has just created the file.
        return null;
    }
    
    /**
     * Builds the schema on the shared connection, opening it first when needed. IF NOT EXISTS
     * makes each statement do nothing when its table is already there, so running it again leaves
     * stored rows alone.
     */
    private void createTables() {
        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so id, userId and punisherId
        // are filled in automatically when an insert leaves them out. insertUser and
        // insertPunisher rely on this to read the new id back.
        String createPunishQuery = "CREATE TABLE IF NOT EXISTS punish_punishments (" +
                "id INTEGER PRIMARY KEY," +
                "userId INT(11)," +
                "punisherId INT(11)," +
                "punishment VARCHAR(255), " +
                "time VARCHAR(32), " +
                "reason VARCHAR(255)," +
                "addTime timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                ")";
        
        // username has no UNIQUE constraint, so only the lookups in insertPunishment keep one row
        // per name.
        String createUsersQuery = "CREATE TABLE IF NOT EXISTS punish_users (" +
                "userId INTEGER PRIMARY KEY," +
                "username VARCHAR(32)," +
                "addTime timestamp DEFAULT CURRENT_TIMESTAMP" +
                ")";
        
        String createPunishersQuery = "CREATE TABLE IF NOT EXISTS punish_punishers (" +
                "punisherId INTEGER PRIMARY KEY," +
                "username VARCHAR(32)," +
                "addTime timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                ")";
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {
                //Connection is open
                plugin.getLogger().info("Creating database tables.");
                // One Statement runs all three creates. No foreign keys are declared, so the order
                // of the tables does not matter.
                Statement s = connection.createStatement();
                s.executeUpdate(createPunishQuery);
                s.executeUpdate(createUsersQuery);
                s.executeUpdate(createPunishersQuery);
                s.close();
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                plugin.getLogger().info("Creating database tables.");
                Statement s = connection.createStatement();
                s.executeUpdate(createPunishQuery);
                s.executeUpdate(createUsersQuery);
                s.executeUpdate(createPunishersQuery);
                s.close();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
        }
    }
    
    /**
     * Returns true only when the punishment row is written. Both names are first turned into ids,
     * reusing an existing row or inserting a new one, so a first punishment by a new staff member
     * on a new player adds three rows. The helpers run as separate statements with no transaction,
     * so rows added for the names stay even when a later step returns false.
     */
    public boolean insertPunishment(String user, Player punisher, String punishment, String time, String reason) {
        //Check if punshed user exists
        //If not, add to database
        //Check if punisher user exists
        //If not, add to database
        //Insert punishment with punsh/punisher id's
        int userId = 0;
        int punisherId = 0;
        boolean toReturn = false;
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {
                //Connection is open
                //Check if user exists
                if (userExists(user) > 0) {                    
                    // Runs the lookup query a second time for the same name; a stored user with id
                    // 3 gives 3 both times. Names are compared exactly, so a name that differs
                    // only in letter case gets a row of its own.
                    userId = userExists(user);                    
                } else {
                    // Returns 0 if no key comes back or the insert fails, and then no punishment
                    // is stored.
                    userId = insertUser(user);
                }
                
                //Check if punisher exists
                if (punisherExists(punisher.getName()) > 0) {
                    // Only the punisher's name is stored, taken from the Player at the time of the
                    // call.
                    punisherId = punisherExists(punisher.getName());
                } else {
                    punisherId = insertPunisher(punisher.getName());
                }
                // 0 means the lookup found nothing and the insert gave back no key or failed.
                // Auto-assigned rowids are positive, so 0 does not point at a row written here.
                if (userId == 0 || punisherId == 0) {
                    return false;
                }
                
                //Insert into punishments
                String insertQuery = "INSERT INTO punish_punishments(userId,punisherId,punishment,time,reason) VALUES (?,?,?,?,?);";                
                // Parameters keep the free-text punishment, time and reason out of the SQL text.
                // time is stored as the given string and is not parsed.
                PreparedStatement s = connection.prepareStatement(insertQuery);
                s.setInt(1, userId);
                s.setInt(2, punisherId);
                s.setString(3, punishment);
                s.setString(4, time);
                s.setString(5, reason);
                // finally closes the statement even when executeUpdate throws; the exception still
                // reaches the outer catch, which makes the method return false.
                try {
                    s.executeUpdate();
                } finally {
                    s.close();
                }
                // addTime is left to its column default, the current timestamp.
                toReturn = true;
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                //Check if user exists
                if (userExists(user) > 0) {                    
                    userId = userExists(user);                    
                } else {
                    userId = insertUser(user);
                }
                
                //Check if punisher exists
                if (punisherExists(punisher.getName()) > 0) {
                    punisherId = punisherExists(punisher.getName());
                } else {
                    punisherId = insertPunisher(punisher.getName());
                }
                if (userId == 0 || punisherId == 0) {
                    return false;
                }
                
                //Insert into punishments
                String insertQuery = "INSERT INTO punish_punishments(userId,punisherId,punishment,time,reason) VALUES (?,?,?,?,?);";
                PreparedStatement s = connection.prepareStatement(insertQuery);
                s.setInt(1, userId);
                s.setInt(2, punisherId);
                s.setString(3, punishment);
                s.setString(4, time);
                s.setString(5, reason);
                try {
                    s.executeUpdate();
                } finally {
                    s.close();
                }
                toReturn = true;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
            toReturn = false;
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
            toReturn = false;
        }
        return toReturn;
    }
    
    /**
     * Returns the userId for an exact username match, or 0 when there is none. If several rows
     * share the name, the while loop keeps the id of the last row returned.
     */
    private int userExists(String user) {
        int userId = 0;
        //If user found returns corresponding id
        String query = "SELECT userId FROM punish_users WHERE username = ?";
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {

                //Connection is open
                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, user);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    userId = rs.getInt("userId");
                }
                rs.close();
                ps.close();
                return userId;
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                // The new connection stays in the field, and later calls reuse it.
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);

                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, user);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    userId = rs.getInt("userId");
                }
                rs.close();
                ps.close();
                return userId;
            }

        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
        }
        // Reached only after a caught exception, holding whatever id was read before it, normally
        // 0. insertPunishment then inserts the name as a new user.
        return userId;
    } 
    
    /**
     * Adds one row for the name and returns the key SQLite gave it, or 0 on failure.
     */
    private int insertUser(String user) {
        int userId = 0;
        //Insert user into database and return corresponding id
        String query = "INSERT INTO punish_users (username) VALUES (?)";
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {
                //Connection is open
                PreparedStatement s = connection.prepareStatement(query);
                s.setString(1, user);
                s.executeUpdate();
                // The generated-keys set holds the new row's rowid in its first column. For
                // example, in a table whose largest userId is 4, the new row gets 5.
                ResultSet rs = s.getGeneratedKeys();
                if (rs.next()) {
                    userId = rs.getInt(1);
                }
                rs.close();
                s.close();
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                PreparedStatement s = connection.prepareStatement(query);
                s.setString(1, user);
                s.executeUpdate();
                ResultSet rs = s.getGeneratedKeys();
                if (rs.next()) {
                    userId = rs.getInt(1);
                }
                rs.close();
                s.close();
            }

        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
        }
        return userId;
    }
    
    /**
     * Same lookup as userExists, but on punish_punishers; returns 0 when no row matches or the
     * query fails.
     */
    private int punisherExists(String punisher) {
        int punisherId = 0;
        //If punisher found, return corresponding id
        String query = "SELECT punisherId FROM punish_punishers WHERE username = ?";
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {

                //Connection is open
                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, punisher);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    punisherId = rs.getInt("punisherId");
                }
                rs.close();
                ps.close();
                return punisherId;
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);

                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, punisher);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    punisherId = rs.getInt("punisherId");
                }
                rs.close();
                ps.close();
                return punisherId;
            }

        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
        }
        return punisherId;
    }  
    
    /**
     * Mirrors insertUser for punish_punishers: returns the new punisherId, or 0 when no key comes
     * back or the insert fails.
     */
    private int insertPunisher(String punisher) {
        int punisherId = 0;
        //Insert punisher into database and return corresponding id
        String query = "INSERT INTO punish_punishers (username) VALUES (?)";
        try {
            //Check connection
            if (connection != null && !connection.isClosed()) {
                //Connection is open
                PreparedStatement s = connection.prepareStatement(query);
                s.setString(1, punisher);
                s.executeUpdate();
                ResultSet rs = s.getGeneratedKeys();
                if (rs.next()) {
                    punisherId = rs.getInt(1);
                }
                rs.close();
                s.close();
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                PreparedStatement s = connection.prepareStatement(query);
                s.setString(1, punisher);
                s.executeUpdate();
                ResultSet rs = s.getGeneratedKeys();
                if (rs.next()) {
                    punisherId = rs.getInt(1);
                }
                rs.close();
                s.close();
            }

        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");                    
        }
        return punisherId;
    }
    
    /**
     * Looks up every punishment for a name and writes them to the given player as coloured chat
     * lines: a header, one line per row and a count. Nothing reaches the player if the query
     * fails. The ResultSet it returns has been closed by the time the method ends, and is null
     * when an exception came before the query ran.
     */
    public ResultSet checkUser(String user, Player player) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        // NOCASE matches the name whatever the case of its ASCII letters. Rows come newest first by
        // addTime.
        String query = "SELECT u.username, p.username punisher, pu.punishment, pu.time, pu.reason, pu.addTime " +
                "FROM punish_punishments pu " +
                "JOIN punish_users u " +
                "ON pu.userId = u.userId " +
                "JOIN punish_punishers p " +
                "ON pu.punisherId = p.punisherId " +
                "WHERE u.username = ? COLLATE NOCASE " +
                "ORDER BY pu.addTime DESC";
        try {
            //check connection
            if(connection != null && !connection.isClosed()) {
                //Conn open
                ps = connection.prepareStatement(query);
                ps.setString(1, user);
                rs = ps.executeQuery();
                // translateAlternateColorCodes turns each & code into a Bukkit colour or format
                // code. The name on the next line goes through the same translation, so any & in
                // it is also read as a code.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lChecking user: &3&o" + user));
                int rowCounter = 0;
                // One call to next chooses between the empty message and the table. The do-while
                // then prints that first row before it advances, so no row is skipped.
                if(rs.next()) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[punishment] [time] [reason] - [date] by: [punisher]"));
                    do {
                        String sDate = rs.getString("addTime");
                        // SQLite's CURRENT_TIMESTAMP text has the form YYYY-MM-DD HH:MM:SS in UTC,
                        // so the first ten characters are the date alone.
                        String date = sDate.substring(0, 10);
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6" + rs.getString("punishment") + " " + rs.getString("time") + " " + rs.getString("reason") + "&7 - &c" + date + " &2By: &6" + rs.getString("punisher")));
                        rowCounter++; 
                    } while(rs.next());
                    // rowCounter counts the rows printed; with three stored punishments the line
                    // reads Displaying 3 punishments.
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Displaying &6" + rowCounter + " &7punishments."));
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7This player has no punishments to display."));
                }
                // The finally block closes ps again; closing a statement that is already closed
                // has no effect.
                ps.close();
                rs.close();
            } else {
                //Connection is closed, should open
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                ps = connection.prepareStatement(query);
                ps.setString(1, user);
                rs = ps.executeQuery();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lChecking user: &3&o" + user));
                int rowCounter = 0;
                // Gives the same output as the open-connection branch, with the test turned
                // around.
                if(!rs.next()) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7This player has no punishments to display."));
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[punishment] [time] [reason] - [date] by: [punisher]"));
                    do{
                        String sDate = rs.getString("addTime");
                        String date = sDate.substring(0, 10);
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6" + rs.getString("punishment") + " " + rs.getString("time") + " " + rs.getString("reason") + "&7 - &c" + date + " &2By: &6" + rs.getString("punisher")));
                        rowCounter++;
                    } while(rs.next());
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Displaying &6" + rowCounter + " &7punishments."));
                }
                ps.close();
                rs.close();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
        } catch (ClassNotFoundException ex) {
            plugin.getLogger().log(Level.SEVERE, "You need the SQLite JBDC library. Google it. Put it in /lib folder.");
        } finally {
            // Runs on failure too. Closing the statement also closes its result set.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "SQLite exception on initialize", ex);
            }
        }
        // Callers get only this reference back; the rows have already been sent to the player.
        return rs;
    }
    
}
