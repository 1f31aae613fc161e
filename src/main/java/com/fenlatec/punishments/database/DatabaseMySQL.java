/*
 * Stores punishment records in a MySQL database through JDBC, using connection settings and a
 * table-name prefix read from the plugin configuration. connectMySQL opens the shared connection
 * and creates the three prefixed tables (punishments, users, punishers) when any of them is
 * missing. Every other method first checks that one shared connection and, if it is null or
 * closed, loads the driver and reopens it from the stored settings before running its statement.
 * insertPunishment turns the target's name and the punisher's name into numeric ids, inserting new
 * rows when no id is found, then writes a punishment row that links both ids. checkUser joins the
 * three tables back together and sends the rows to a player as chat messages.
 */
package com.fenlatec.punishments.database;

import com.fenlatec.punishments.PunishmentsManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DatabaseMySQL {
	/**
	 * The single connection reused by every method; it is replaced whenever a method finds it null
	 * or closed.
	 */
	private Connection connection;
	private String host;
	private String port;
	private String database;
	private String username;
	private String password;
	private PunishmentsManager plugin;
	/**
	 * Prepended to every table name, so a prefix of "pm_" gives the tables pm_punishments,
	 * pm_users and pm_punishers.
	 */
	private String prefix;
	
	
	/**
	 * All settings are read once here, so configuration changes take effect only for a newly built
	 * instance.
	 */
	public DatabaseMySQL(PunishmentsManager plugin){
		this.host = plugin.getConfig().getString("MySQLConfig.MySQL-Host");
		this.port = plugin.getConfig().getString("MySQLConfig.MySQL-Port");
		this.database = plugin.getConfig().getString("MySQLConfig.MySQL-Database");
		this.username = plugin.getConfig().getString("MySQLConfig.MySQL-Username");
		this.password = plugin.getConfig().getString("MySQLConfig.MySQL-Password");
		this.plugin = plugin;
		this.prefix = plugin.getConfig().getString("MySQLConfig.TablePrefix");
	}
	
	/**
	 * Returns true when a connection is open and the table check and creation have run.
	 * tablesExist and createTables log their own SQL errors, so those errors do not change this
	 * result.
	 */
	public boolean connectMySQL(){
		boolean connected = false;
		try {
		    // Reuses an open connection instead of opening a second one.
		    if (connection != null && !connection.isClosed()) {
		    	plugin.getLogger().info("Connected to host: " + host + ".");
		    	if(!tablesExist()){
		    		createTables();
		    	}
		    	connected = true;
		    }
		    else{
		    	// Loading the driver class by name makes the driver available to DriverManager
		    	// before the URL is resolved.
		    	Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				plugin.getLogger().info("Connected to host: " + host + ".");
				if(!tablesExist()){
					createTables();
		    	}
				connected = true;
		    }
		    
		} catch (Exception e) {
		    plugin.getLogger().info("Unnable to connect to the database.");
		}
		return connected;
	}
	/**
	 * Returns true only when all three prefixed tables are found. A missing table or any exception
	 * gives false, and connectMySQL then calls createTables.
	 */
	public boolean tablesExist(){
		boolean tablePunishments = false;
		boolean tablePunishers = false;
		boolean tableUsers = false;
		boolean toReturn = false;
		try{
			if (connection != null && !connection.isClosed()) {
				DatabaseMetaData md = connection.getMetaData();
				// getTables is given only a name pattern, so it searches every catalog and schema
				// the driver reports. One returned row is enough to count the table as present.
				ResultSet rsPu = md.getTables(null, null, this.prefix + "punishments", null);
				if(rsPu.next()){
					tablePunishments=true;
				}
				rsPu.close();
				md = connection.getMetaData();
				ResultSet rsU = md.getTables(null, null, this.prefix + "users", null);
				if(rsU.next()){
					tableUsers=true;
				}
				rsU.close();
				md = connection.getMetaData();
				ResultSet rsP = md.getTables(null, null, this.prefix + "punishers", null);
				if(rsP.next()){
					tablePunishers=true;
				}
				rsP.close();
			}
			else{
				// Reopens the connection, then makes the same three checks as the branch above.
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				DatabaseMetaData md = connection.getMetaData();
				ResultSet rsPu = md.getTables(null, null, this.prefix + "punishments", null);
				if(rsPu.next()){
					tablePunishments=true;
				}
				rsPu.close();
				md = connection.getMetaData();
				ResultSet rsU = md.getTables(null, null, this.prefix + "users", null);
				if(rsU.next()){
					tableUsers=true;
				}
				rsU.close();
				md = connection.getMetaData();
				ResultSet rsP = md.getTables(null, null, this.prefix + "punishers", null);
				if(rsP.next()){
					tablePunishers=true;
				}
				rsP.close();
			}   		
	   	} catch (SQLException e) {
	   	   this.plugin.getLogger().log(Level.SEVERE, "SQL exception: ", e);
	   	} catch (ClassNotFoundException e) {
		   this.plugin.getLogger().log(Level.SEVERE, "Class exception: ", e);
	   	}
		// All three flags must be set. For example, if punishments and users exist but punishers
		// does not, the result is false.
		if(tablePunishments&&tableUsers&&tablePunishers){
			toReturn=true;
		}
		return toReturn;
	}
	/**
	 * Each statement uses IF NOT EXISTS, so running this when some tables already exist leaves
	 * them unchanged and adds only the missing ones.
	 */
	private void createTables(){
	   	// punishments refers to users and punishers by their integer ids. time is stored as free
	   	// text of up to 32 characters, and the server fills addTime when a row is inserted.
	   	String createPunishQuery = "CREATE TABLE IF NOT EXISTS " + this.prefix +"punishments ("
	              + "id INT(11) NOT NULL AUTO_INCREMENT,"
	              + "userId INT(11),"
	              + "punisherId INT(11),"
	              + "punishment VARCHAR(255),"
	              + "time VARCHAR(32),"
	              + "reason VARCHAR(255),"
	              + "addTime timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
	              + "PRIMARY KEY (id)"
	      	      + ") ENGINE=InnoDB CHARACTER SET = utf8;";
	   	// Usernames are limited to 32 characters. userId starts from the AUTO_INCREMENT sequence,
	   	// so a stored id is never 0.
	   	String createUsersQuery = "CREATE TABLE IF NOT EXISTS " + this.prefix + "users ("
	              	+ "userId INT(11) NOT NULL AUTO_INCREMENT,"
	              	+ "username VARCHAR(32),"
		        	+ "addTime timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
	              	+ "PRIMARY KEY (userId)"
	      	      	+ ") ENGINE=InnoDB CHARACTER SET = utf8;";
	   	String createPunishersQuery = "CREATE TABLE IF NOT EXISTS " + this.prefix + "punishers ("
	          	    + "punisherId INT(11) NOT NULL AUTO_INCREMENT,"
	              	+ "username VARCHAR(32),"
		            + "addTime timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
	              	+ "PRIMARY KEY (punisherId)"
	      	      	+ ") ENGINE=InnoDB CHARACTER SET = utf8;";
	   	try {
		   		if (connection != null && !connection.isClosed()) {
		   			this.plugin.getLogger().info("Creating database tables.");
		   			// One statement runs the three commands in order. If one of them throws, the
		   			// later ones are skipped.
		   			Statement s = connection.createStatement();
		   	        s.executeUpdate(createPunishQuery);
		   	        s.executeUpdate(createUsersQuery);
		   	        s.executeUpdate(createPunishersQuery);
		   	        s.close();
		   		}
				else{
					Class.forName("com.mysql.jdbc.Driver");
					this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
					this.plugin.getLogger().info("Creating database tables.");
		   			Statement s = connection.createStatement();
		   	        s.executeUpdate(createPunishQuery);
		   	        s.executeUpdate(createUsersQuery);
		   	        s.executeUpdate(createPunishersQuery);
		   	        s.close(); 
				}
			} catch (SQLException ex) {
			   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
		   	} catch (ClassNotFoundException ex) {
		   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
		   	}
	}
	/**
	 * Records one punishment against the name user, issued by punisher. Returns true once the row
	 * is inserted and false on any failure, including when either id resolves to 0.
	 */
	public boolean insertPunishment(String user, Player punisher, String punishment, String time, String reason){
		int userId = 0;
		int punisherId = 0;
		boolean toReturn = false;
		try {
			if (connection != null && !connection.isClosed()) {
				// A found name costs two lookups, one to test the id and one to take it. Ids start
				// at 1, so a result of 0 means not found.
				if(userExists(user)>0){
					userId = userExists(user);
				}
				else{
					userId = insertUser(user);
				}
				// Punishers are looked up and stored by their current player name.
				if(punisherExists(punisher.getName())>0){
					punisherId = punisherExists(punisher.getName());
				}
				else{
					punisherId = insertPunisher(punisher.getName());
				}
				// insertUser and insertPunisher return 0 when their insert failed.
				if(userId == 0 || punisherId == 0){
					return false;
				}
				String insertQuery = "INSERT INTO " + this.prefix + "punishments"
					                + "(userId,punisherId,punishment,time,reason) "
					                + "VALUES (?,?,?,?,?);";
				// Binding the values as parameters keeps the punishment text, time and reason out
				// of the SQL string.
				PreparedStatement s = connection.prepareStatement(insertQuery);
				s.setInt(1, userId);
				s.setInt(2, punisherId);
				s.setString(3, punishment);
				s.setString(4, time);
				s.setString(5, reason);
				// finally closes the statement even when the insert throws. The exception then
				// reaches the outer catch, which returns false.
				try {
					s.executeUpdate();
				} finally {
					s.close();
				}
				toReturn= true;
   			}
		   	else{
			   	// Reopens the connection, then follows the same steps as the branch above.
			   	Class.forName("com.mysql.jdbc.Driver");
			   	this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
			   	if(userExists(user)>0){
					userId = userExists(user);
				}
				else{
					userId = insertUser(user);
				}
				if(punisherExists(punisher.getName())>0){
					punisherId = punisherExists(punisher.getName());
				}
				else{
					punisherId = insertPunisher(punisher.getName());
				}
				if(userId == 0 || punisherId == 0){
					return false;
				}
				String insertQuery = "INSERT INTO " + this.prefix + "punishments"
					                + "(userId,punisherId,punishment,time,reason) "
					                + "VALUES (?,?,?,?,?);";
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
				toReturn= true;
		   	}
		} catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
		   	toReturn = false;
	   	} catch (ClassNotFoundException ex) {
	   	this.plugin.getLogger().log(Level.SEVERE,"You need the MySQL JBDC library. Google it. Put it in /lib folder.");
	   	toReturn = false;
	   	}
		return toReturn;
	}
	/**
	 * Returns the userId stored for this exact username, or 0 when no row matches or the query
	 * fails. If several rows share the name, the loop keeps the last one read.
	 */
	private int userExists(String user){
		int userId = 0;
		String query = "SELECT userId FROM " + this.prefix + "users WHERE username = ?";
		try {
			if (connection != null && !connection.isClosed()) {
				PreparedStatement ps = connection.prepareStatement(query);
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
				    userId = rs.getInt("userId");
				}
				rs.close();
				ps.close();
				return userId;
			}
			else{
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				PreparedStatement ps = connection.prepareStatement(query);
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
					userId = rs.getInt("userId");
				}
				rs.close();
				ps.close();
				return userId;
			}
		} 
		catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
	   	} catch (ClassNotFoundException ex) {
	   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
	   	}
		return userId;
	}
	/**
	 * Adds a user row and returns its generated userId. Returns 0 if no key came back or the
	 * insert failed. It does not look for an existing row, so insertPunishment calls userExists
	 * first.
	 */
	private int insertUser(String user){
		int userId = 0;
		String query = "INSERT INTO " + this.prefix + "users (username) VALUES (?)";
		try {
			if (connection != null && !connection.isClosed()) {
				// RETURN_GENERATED_KEYS asks the driver to return the AUTO_INCREMENT value, which
				// is read from column 1 of getGeneratedKeys.
				PreparedStatement s = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				s.setString(1, user);
				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()){
				    userId = rs.getInt(1);
				}
				rs.close();
				s.close();
			}
			else{
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				PreparedStatement s = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				s.setString(1, user);
				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()){
				    userId = rs.getInt(1);
				}
				rs.close();
				s.close();
			}
		} 
		catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
	   	} catch (ClassNotFoundException ex) {
	   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
	   	}
		return userId;
	}	
	/**
	 * The same lookup as userExists, run against the punishers table and its punisherId column.
	 */
	private int punisherExists(String punisher){
		int punisherId = 0;
		String query = "SELECT punisherId FROM " + this.prefix + "punishers WHERE username = ?";
		try {
			if (connection != null && !connection.isClosed()) {
				PreparedStatement ps = connection.prepareStatement(query);
				ps.setString(1, punisher);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
				    punisherId = rs.getInt("punisherId");
				}
				rs.close();
				ps.close();
				return punisherId;
			}
			else{
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				PreparedStatement ps = connection.prepareStatement(query);
				ps.setString(1, punisher);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
					punisherId = rs.getInt("punisherId");
				}
				rs.close();
				ps.close();
				return punisherId;
			}
		} 
		catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
	   	} catch (ClassNotFoundException ex) {
	   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
	   	}
		return punisherId;
	}
	/**
	 * The same as insertUser, run for the punishers table. insertPunishment calls it only after
	 * punisherExists returns 0.
	 */
	private int insertPunisher(String punisher){
		int punisherId = 0;
		String query = "INSERT INTO " + this.prefix + "punishers (username) VALUES (?)";
		try {
			if (connection != null && !connection.isClosed()) {
				PreparedStatement s = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				s.setString(1, punisher);
				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()){
				    punisherId = rs.getInt(1);
				}
				rs.close();
				s.close();
			}
			else{
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				PreparedStatement s = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				s.setString(1, punisher);
				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()){
				    punisherId = rs.getInt(1);
				}
				rs.close();
				s.close();
			}
		} 
		catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
	   	} catch (ClassNotFoundException ex) {
	   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
	   	}
		return punisherId;
	}
	/**
	 * Sends the player a header, then one line per punishment of user with the newest first, then
	 * a count line. When nothing matches, it sends a single line saying there is nothing to
	 * display.
	 */
	public ResultSet checkUser(String user, Player player){
		ResultSet rs = null;
		PreparedStatement ps = null;
		// Inner joins drop any punishment whose user or punisher row is missing. The alias
		// punisher keeps the punisher's username apart from the target's username.
		String query = "SELECT "
			+ "u.username, p.username punisher, "
			+ "pu.punishment, pu.time, pu.reason, pu.addTime "
			+ "FROM " + this.prefix + "punishments pu "
			+ "JOIN " + this.prefix + "users u ON pu.userId = u.userId "
			+ "JOIN " + this.prefix + "punishers p ON pu.punisherId = p.punisherId "
			+ "WHERE u.username = ? ORDER BY pu.addTime DESC";
		try {
			if (connection != null && !connection.isClosed()) {
				ps = connection.prepareStatement(query);
				ps.setString(1, user);
				rs = ps.executeQuery();
				player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-") );
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lChecking user: &3&o" + user));
				int rowCounter = 0;
				// Reading the first row before the loop means the column header is sent only when
				// at least one row exists. The do-while then prints that first row before
				// advancing.
				if(rs.next()){   
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[punishment] [time] [reason] - [date] by: [punisher]"));
						do{
							String sDate = rs.getString("addTime");
							// Keeps the first 10 characters of the timestamp text, which is the
							// yyyy-MM-dd part of a value shaped like yyyy-MM-dd HH:mm:ss.
							String date = sDate.substring(0,10);
							player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6" + rs.getString("punishment") + " " + rs.getString("time") + " " + rs.getString("reason") + "&7 - &c" + date + " &2By: &6" + rs.getString("punisher")));
							rowCounter++;
						}while(rs.next());
						// rowCounter counts the printed lines, so three matching rows give
						// "Displaying 3 punishments."
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Displaying &6" + rowCounter + " &7punishments."));
				}
				else{
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7This player has no punishments to display."));
				}   	  
				ps.close();
				rs.close();
			}
			else{
				// Reopens the connection, then sends the same messages as the branch above.
				Class.forName("com.mysql.jdbc.Driver");
				this.connection = DriverManager.getConnection("jdbc:mysql://"+this.host+":"+this.port+"/"+this.database, this.username, this.password);
				ps = connection.prepareStatement(query);
				ps.setString(1, user);
				rs = ps.executeQuery();
				player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-") );
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lChecking user: &3&o" + user));
				int rowCounter = 0;
				if(rs.next()){
						player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&7[punishment] [time] [reason] - [date] by: [punisher]"));
						do{
							String sDate = rs.getString("addTime");
							String date = sDate.substring(0,10);
							player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&6" + rs.getString("punishment") + " " + rs.getString("time") + " " + rs.getString("reason")+  "&7 - &c" + date + " &2By: &6" + rs.getString("punisher")));
							rowCounter++;
						}while(rs.next());
						player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&7Displaying &6" + rowCounter + " &7punishments."));
				}
				else{
					player.sendMessage( ChatColor.translateAlternateColorCodes('&', "&7This player has no punishments to display."));
				}   	  
				ps.close();
				rs.close();
			}
		} 
		catch (SQLException ex) {
		   	this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
	   	} catch (ClassNotFoundException ex) {
	   		this.plugin.getLogger().log(Level.SEVERE,"You need the SQL JBDC library. Google it. Put it in /lib folder.");
	   	} finally {
			// Runs on failure too. Closing the statement also closes its result set.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
				this.plugin.getLogger().log(Level.SEVERE, "SQL exception on initialize", ex);
			}
		}
		// rs is still null when the query never ran, for example when the connection could not be
		// opened.
		return rs;
	}
}
