// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the server's host part. Usage: java -jar bukkit-standin.jar PLUGIN.jar
 *
 * Loads the plug-in from its jar as a server does (plugin.yml's main, version and commands; data
 * folder plugins/NAME/ under the working folder), calls onEnable, then reads lines from standard
 * input: "NAME /command args" runs a command as player NAME, "/command args" as the console,
 * "op NAME" makes NAME an operator, "perm NAME NODE" grants NAME a permission, and "stop" or the
 * end of input calls onDisable. Messages are printed with their receiver's name in front.
 */
public final class StandInServer
{
    private static final Map<String, PluginCommand> COMMANDS = new HashMap<>();
    private static final Set<String> OPS = new HashSet<>();
    private static final Map<String, Set<String>> PERMISSIONS = new HashMap<>();

    private StandInServer()
    {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, StandInServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream())
        {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((name, keys) -> COMMANDS.put(name.toLowerCase(), new PluginCommand(keys == null ? null : (String) keys.get("usage"))));

        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, new File("plugins", description.getName()), loader, COMMANDS);
        plugin.onEnable();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("op") && words.length == 2)
            {
                OPS.add(words[1]);
            }
            else if (words[0].equals("perm") && words.length == 3)
            {
                PERMISSIONS.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
            }
            else if (words[0].startsWith("/"))
            {
                dispatch(new Sender("CONSOLE"), words);
            }
            else if (words.length > 1 && words[1].startsWith("/"))
            {
                dispatch(new Person(words[0]), Arrays.copyOfRange(words, 1, words.length));
            }
            else if (!line.isBlank())
            {
                System.out.println("Unknown line: " + line);
            }
        }
        plugin.onDisable();
    }

    /**
     * Runs "/label args" for the sender; when the executor returns false, sends the usage.
     */
    private static void dispatch(CommandSender sender, String[] words)
    {
        String label = words[0].substring(1);
        PluginCommand command = COMMANDS.get(label.toLowerCase());
        if (command == null)
        {
            sender.sendMessage("Unknown command.");
            return;
        }
        try
        {
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (!command.getExecutor().onCommand(sender, command, label, args) && command.getUsage() != null)
            {
                for (String usage : command.getUsage().replace("<command>", label).split("\n"))
                {
                    sender.sendMessage(usage);
                }
            }
        }
        catch (RuntimeException e)
        {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing /" + label, e);
        }
    }

    /**
     * The console: every permission, and not a Player.
     */
    private static class Sender implements CommandSender
    {
        private final String name;

        Sender(String name)
        {
            this.name = name;
        }

        @Override
        public void sendMessage(String message)
        {
            System.out.println(name + ": " + message.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""));
        }

        @Override
        public boolean hasPermission(String permission)
        {
            return isOp() || PERMISSIONS.getOrDefault(name, Set.of()).contains(permission);
        }

        @Override
        public boolean isOp()
        {
            return true;
        }

        @Override
        public String getName()
        {
            return name;
        }
    }

    /**
     * A player: no permissions until given by "op" or "perm".
     */
    private static class Person extends Sender implements Player
    {
        Person(String name)
        {
            super(name);
        }

        @Override
        public boolean isOp()
        {
            return OPS.contains(getName());
        }
    }
}
