// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the server's JavaPlugin: the base of a plug-in's main class. StandInServer fills it
 * in before onEnable.
 */
public abstract class JavaPlugin
{
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    final void init(PluginDescriptionFile description, File dataFolder, URLClassLoader loader, Map<String, PluginCommand> commands)
    {
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public PluginDescriptionFile getDescription()
    {
        return description;
    }

    public File getDataFolder()
    {
        return dataFolder;
    }

    public Logger getLogger()
    {
        // Messages carry no plug-in name prefix here, unlike Bukkit's PluginLogger.
        return Logger.getLogger(description.getName());
    }

    public PluginCommand getCommand(String name)
    {
        return commands.get(name.toLowerCase());
    }

    public FileConfiguration getConfig()
    {
        if (config == null)
        {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads config.yml from the data folder again, with the plug-in's own config.yml as defaults.
     */
    public void reloadConfig()
    {
        try
        {
            config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            URL defaults = loader.findResource("config.yml");
            if (defaults != null)
            {
                try (InputStream in = defaults.openStream())
                {
                    config.setDefaults(in);
                }
            }
        }
        catch (IOException e)
        {
            // Load failures are thrown here as UncheckedIOException, unlike Bukkit, whose YAML
            // loading logs the error and keeps an empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig()
    {
        try
        {
            getConfig().save(new File(dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
