package com.fenlatec.punishments;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built plug-in jar in the stand-in server from stubs/, in a folder of its own, and types
 * lines into it as a user would.
 */
class StandIn
{
    private final Process process;
    private final Writer input;
    private final Path output;
    private int seen = 0;

    StandIn(Path dir) throws IOException
    {
        output = dir.resolve("output.txt");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", System.getProperty("serverJar"), System.getProperty("pluginJar"))
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
        input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
    }

    /**
     * Starts the server, types the lines and "stop", and gives all that it printed.
     */
    static String run(Path dir, String... lines) throws Exception
    {
        StandIn server = new StandIn(dir);
        server.type(lines);
        return server.stop();
    }

    /**
     * Writes the plug-in's config.yml on disk.
     */
    static void config(Path dir, String yaml) throws IOException
    {
        Path file = dir.resolve("plugins/PunishmentsManager/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    static List<String> query(String url, String sql, String... params) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "punish", "punish");
                PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                statement.setString(i + 1, params[i]);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next())
            {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    void type(String... lines) throws IOException
    {
        for (String line : lines)
        {
            input.write(line + "\n");
        }
        input.flush();
    }

    /**
     * Waits until the text is printed after what was awaited before, and gives the lines printed
     * up to it.
     */
    List<String> await(String text) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            String all = Files.readString(output);
            int at = all.indexOf(text, seen);
            if (at >= 0)
            {
                String part = all.substring(seen, at + text.length());
                seen = at + text.length();
                return part.lines().toList();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("\"" + text + "\" was not printed:\n" + Files.readString(output));
    }

    String stop() throws Exception
    {
        type("stop");
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
        }
        return Files.readString(output);
    }
}
