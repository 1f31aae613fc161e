/*
 * Each test runs the plug-in through StandIn in a fresh TempDir, so no config or database exists
 * unless the test writes one. Output is checked with assertLinesMatch, where >>>> skips any run of
 * lines and the other entries may be regular expressions. Rows are read back with StandIn.query at
 * the sqlite URL. HEADER opens most replies, and USAGE is expected after refused or wrong
 * commands.
 */
package com.fenlatec.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's jobs on SQLite, run in the stand-in server as a user runs them.
 */
class PunishmentsManagerIT
{
    /**
     * The build sets this as the pluginVersion system property, and every expected Version: line
     * and update message embeds it.
     */
    static final String VERSION = System.getProperty("pluginVersion");
    static final String HEADER = "----- Punishments Manager -----";
    static final String USAGE = "/punish help|check|add|reload";
    
    @TempDir
    Path dir;
    
    static String sqlite(Path dir)
    {
        // The data folder is plugins/NAME/ under the server's working folder, so this URL opens
        // the database the plug-in wrote.
        return "jdbc:sqlite:" + dir.resolve("plugins/PunishmentsManager/Punishments.db");
    }
    
    @Test
    void startWritesConfigAndDatabaseAndStopLogs() throws Exception
    {
        // With no lines typed, the server only starts and stops, which is enough to create the
        // config and the tables.
        String out = StandIn.run(dir);
        
        String config = Files.readString(dir.resolve("plugins/PunishmentsManager/config.yml"));
        assertTrue(config.contains("UseMySQL: false") && config.contains("TablePrefix: punish_"), config);
        assertEquals(List.of("punish_punishers", "punish_punishments", "punish_users"),
                StandIn.query(sqlite(dir), "SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", "table"));
        // The disable message must come last, which shows that stop reached onDisable.
        assertTrue(out.endsWith("Has been disabled.\n"), out);
    }
    
    @Test
    void updateCheckLogsNewerVersionUpToDateOrFailedFetch() throws Exception
    {
        // A one-element array lets the handler lambda, which needs an effectively final variable,
        // see the value that is replaced later.
        String[] latest = { "9.9" };
        // Port 0 binds a free port, and the URL reads the real port back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/version", exchange ->
        {
            byte[] body = latest[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/version";
        try
        {
            assertTrue(startCheckingUpdates(dir.resolve("newer"), url).contains("A new version is available: 9.9 (running " + VERSION + ")."));
            latest[0] = VERSION;
            assertTrue(startCheckingUpdates(dir.resolve("same"), url).contains("The plugin is up to date (version " + VERSION + ")."));
        }
        finally
        {
            server.stop(0);
        }
        // By now the HTTP server is stopped, so the same URL fails and the checker only logs the
        // failure.
        String out = startCheckingUpdates(dir.resolve("failed"), url);
        // A failed fetch must not stop the plug-in: it still answers /punish with its version.
        assertTrue(out.contains("Unable to check for updates") && out.contains("Admin: Version: " + VERSION), out);
    }
    
    private static String startCheckingUpdates(Path dir, String url) throws Exception
    {
        // Each case gets its own folder, so every start reads its own config and writes its own
        // output.
        StandIn.config(dir, "CheckUpdates: true\nUpdateURL: " + url + "\n");
        return StandIn.run(dir, "op Admin", "Admin /punish");
    }
    
    @Test
    void helpPages() throws Exception
    {
        // /punish and /punish help print the same general page, so it is expected twice, and ban
        // has no help page.
        String out = StandIn.run(dir, "op Admin", "Admin /punish", "Admin /punish help", "Admin /punish help check", "Admin /punish help add", "Admin /punish help ban");
        
        List<String> general = List.of("Admin: " + HEADER, "Admin: Version: " + VERSION,
                "Admin: /punish help <command> - Displays detailed info for a command.",
                "Admin: /punish check <player> - Checks if player had any punishment.",
                "Admin: /punish add <player> <punishment> <time> <reason> - Adds a new punishment to the database.");
        List<String> expected = new ArrayList<>(List.of(">>>>"));
        expected.addAll(general);
        expected.addAll(general);
        expected.addAll(List.of("Admin: " + HEADER, "Admin: Version: " + VERSION, "Admin: /punish check <player>",
                "Admin: Gets all punishments from a specific player.", "Admin: Command example: /punish check ExamplePlayer",
                "Admin: " + HEADER, "Admin: Version: " + VERSION, "Admin: /punish add <player> <punishment> <time> <reason>",
                "Admin: Adds a punnishment for a player to the database.", "Admin: Command example: /punish add ExamplePlayer Mute 30m Spam",
                "Admin: " + HEADER, "Admin: No help available for that command.", "Admin: " + USAGE, ">>>>"));
        assertLinesMatch(expected, out.lines().toList());
    }
    
    @Test
    void addStoresEachNameOnceAndCheckListsNewestFirst() throws Exception
    {
        StandIn server = new StandIn(dir);
        server.type("op Admin", "Admin /punish add Steve Mute 30m Spam");
        // Waiting for the first reply before the pause ensures that insert is done, so the sleep
        // moves the second add to a later second.
        server.await("for the reason of Spam.");
        // addTime counts whole seconds.
        Thread.sleep(1100);
        // Alex's Warn uses a time of 0, and Nobody has never been added.
        server.type("Admin /punish add Steve Ban 1d Grief", "Admin /punish add Alex Warn 0 Swearing", "Admin /punish check Steve", "Admin /punish check Nobody");
        String out = server.stop();
        
        // The second >>>> skips Alex's add reply and the header before Checking user: Steve.
        assertLinesMatch(List.of(">>>>",
                "Admin: A punishement have been added for the player Steve for the reason of Grief.", ">>>>",
                "Admin: Checking user: Steve",
                "Admin: [punishment] [time] [reason] - [date] by: [punisher]",
                "Admin: Ban 1d Grief - \\d{4}-\\d\\d-\\d\\d By: Admin",
                "Admin: Mute 30m Spam - \\d{4}-\\d\\d-\\d\\d By: Admin",
                "Admin: Displaying 2 punishments.",
                "Admin: " + HEADER, "Admin: Checking user: Nobody", "Admin: This player has no punishments to display.", ">>>>"),
                out.lines().toList());
        // Steve was added twice but appears once, and Admin, the punisher of all three adds, also
        // appears once.
        assertEquals(List.of("Alex", "Steve"), StandIn.query(sqlite(dir), "SELECT username FROM punish_users ORDER BY username"));
        assertEquals(List.of("Admin"), StandIn.query(sqlite(dir), "SELECT username FROM punish_punishers"));
    }
    
    @Test
    void addAndCheckReportWrongUsageAndFailedInsert() throws Exception
    {
        // A database file without tables: the start keeps it, and the insert fails.
        Files.createDirectories(dir.resolve("plugins/PunishmentsManager"));
        Files.createFile(dir.resolve("plugins/PunishmentsManager/Punishments.db"));
        // The first add lacks the reason and check lacks the player, so only the third command
        // reaches the insert into the database that has no tables.
        String out = StandIn.run(dir, "op Admin", "Admin /punish add Steve Mute 30m", "Admin /punish check", "Admin /punish add Steve Mute 30m Spam");
        
        assertLinesMatch(List.of(">>>>",
                "Admin: " + HEADER, "Admin: Wrong usage.", "Admin: Correct usage: /punish add <player> <punishment> <time> <reason>", "Admin: " + USAGE,
                "Admin: " + HEADER, "Admin: Wrong usage.", "Admin: Correct usage: /punish check <player>", "Admin: " + USAGE, ">>>>",
                "Admin: " + HEADER, "Admin: Failed to insert punishment, is the config right?", ">>>>"),
                out.lines().toList());
    }
    
    @Test
    void refusesConsoleMissingPermissionsAndUnknownSubcommands() throws Exception
    {
        // Lines without a name run as CONSOLE. Mod first holds only punishments.punish, which the
        // test expects to allow neither check nor add, and then gains punishments.check.
        String out = StandIn.run(dir, "/punish help", "Guest /punish help",
                "perm Mod punishments.punish", "Mod /punish check Steve", "Mod /punish add Steve Mute 30m Spam",
                "perm Mod punishments.check", "Mod /punish check Steve", "op Admin", "Admin /punish ban Steve");
        
        String refused = "You have no permissions to perform this command!";
        // The console refusal has no HEADER line, unlike the players' replies, and an unknown
        // subcommand also gets USAGE.
        assertLinesMatch(List.of(">>>>",
                "CONSOLE: You can't use this command from the console!", "CONSOLE: " + USAGE,
                "Guest: " + HEADER, "Guest: " + refused, "Guest: " + USAGE,
                "Mod: " + HEADER, "Mod: " + refused, "Mod: " + USAGE,
                "Mod: " + HEADER, "Mod: " + refused, "Mod: " + USAGE,
                "Mod: " + HEADER, "Mod: Checking user: Steve", "Mod: This player has no punishments to display.",
                "Admin: " + HEADER, "Admin: Command not found /punish help for help.", "Admin: " + USAGE, ">>>>"),
                out.lines().toList());
    }
}
