/*
 * Each test writes config.yml, runs the plug-in through StandIn, then checks the printed lines
 * with assertLinesMatch and the stored rows with StandIn.query. The MySQL tests share one
 * database, so dropTables clears the it_ tables before each test. closedPort gives a port that is
 * expected to refuse connections, which drives the plug-in onto SQLite.
 */
package com.fenlatec.punishments;

import static com.fenlatec.punishments.PunishmentsManagerIT.HEADER;
import static com.fenlatec.punishments.PunishmentsManagerIT.sqlite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL storage against the local MariaDB server that .ci/run starts (database punishments,
 * user punish, password punish), and the fallback to SQLite.
 */
class MySQLIT
{
    static final String MYSQL = "jdbc:mysql://localhost:3306/punishments";
    
    @TempDir
    Path dir;
    
    /**
     * Runs before every test, so rows left in MySQL by an earlier test cannot reach a later query.
     */
    @BeforeEach
    void dropTables() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(MYSQL, "punish", "punish"); Statement s = connection.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS it_punishments, it_users, it_punishers");
        }
    }
    
    static String mysqlConfig(int port)
    {
        // Only the port varies: 3306 targets the live server and closedPort a dead one. The it_
        // prefix keeps these tables apart from the punish_ names.
        return "Database:\n  UseMySQL: true\nMySQLConfig:\n  MySQL-Host: localhost\n  MySQL-Port: " + port
                + "\n  MySQL-Database: punishments\n  MySQL-Username: punish\n  MySQL-Password: punish\n  TablePrefix: it_\n";
    }
    
    /**
     * Port 0 makes the system pick a free port, and the socket closes when the try block ends, so
     * the returned port is left without a listener.
     */
    static int closedPort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
    
    @Test
    void startCreatesPrefixedTablesAndCheckListsNewestFirst() throws Exception
    {
        StandIn.config(dir, mysqlConfig(3306));
        StandIn server = new StandIn(dir);
        server.type("op Admin", "Admin /punish add Steve Mute 30m Spam");
        server.await("for the reason of Spam.");
        // Waiting for the first reply before the pause puts the two adds at least a second apart,
        // so check's newest-first order is fixed.
        Thread.sleep(1100);
        server.type("Admin /punish add Steve Ban 1d Grief", "Admin /punish check Steve");
        String out = server.stop();
        
        // Each >>>> lets assertLinesMatch skip any number of lines, here the startup output and
        // the add replies.
        assertLinesMatch(List.of(">>>>", "Admin: Checking user: Steve", "Admin: [punishment] [time] [reason] - [date] by: [punisher]",
                "Admin: Ban 1d Grief - \\d{4}-\\d\\d-\\d\\d By: Admin", "Admin: Mute 30m Spam - \\d{4}-\\d\\d-\\d\\d By: Admin",
                "Admin: Displaying 2 punishments.", ">>>>"), out.lines().toList());
        // In LIKE an underscore matches any one character, so it is escaped as it\_ to match only
        // the literal prefix.
        assertEquals(List.of("it_punishers", "it_punishments", "it_users"), StandIn.query(MYSQL,
                "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_name LIKE ? ORDER BY table_name", "punishments", "it\\_%"));
        assertEquals(List.of("Spam", "Grief"), StandIn.query(MYSQL, "SELECT reason FROM it_punishments ORDER BY id"));
    }
    
    @Test
    void unreachableServerFallsBackToSQLite() throws Exception
    {
        StandIn.config(dir, mysqlConfig(closedPort()));
        String out = StandIn.run(dir, "op Admin", "Admin /punish add Steve Mute 30m Spam", "Admin /punish check Steve");
        
        assertLinesMatch(List.of(">>>>", ".*Error connecting to the MySQL server, check config, using SQLite insted.", ">>>>",
                "Admin: Mute 30m Spam - \\d{4}-\\d\\d-\\d\\d By: Admin", "Admin: Displaying 1 punishments.", ">>>>"), out.lines().toList());
        // After the fallback the row is expected under the default punish_ table names, not under
        // the configured it_ prefix.
        assertEquals(List.of("Spam"), StandIn.query(sqlite(dir), "SELECT reason FROM punish_punishments"));
    }
    
    @Test
    void reloadSwitchesToMySQLAndBackWhenItIsUnreachable() throws Exception
    {
        // The server starts without a config, so the plug-in begins on SQLite. Awaiting Version:
        // ensures startup is over before the MySQL config is written, so only the reload reads it.
        StandIn server = new StandIn(dir);
        server.type("op Admin", "Admin /punish");
        server.await("Version:");
        
        StandIn.config(dir, mysqlConfig(3306));
        server.type("Admin /punish reload", "Admin /punish add Steve Mute 30m Spam");
        assertLinesMatch(List.of(">>>>", "Admin: " + HEADER, "Admin: Config reloaded!",
                "Admin: " + HEADER, "Admin: A punishement have been added for the player Steve for the reason of Spam."),
                server.await("for the reason of Spam."));
        
        StandIn.config(dir, mysqlConfig(closedPort()));
        server.type("Admin /punish reload", "Admin /punish add Steve Ban 1d Grief");
        // On reload the connection error is sent to the admin who typed the command, and the
        // reload still reports success.
        assertLinesMatch(List.of(">>>>", "Admin: Error connecting to the MySQL server, check config, using SQLite insted.", ">>>>",
                "Admin: " + HEADER, "Admin: Config reloaded!",
                "Admin: " + HEADER, "Admin: A punishement have been added for the player Steve for the reason of Grief."),
                server.await("for the reason of Grief."));
        server.stop();
        
        // Each row stays in the store that was active when it was added.
        assertEquals(List.of("Spam"), StandIn.query(MYSQL, "SELECT reason FROM it_punishments"));
        assertEquals(List.of("Grief"), StandIn.query(sqlite(dir), "SELECT reason FROM punish_punishments"));
    }
}
