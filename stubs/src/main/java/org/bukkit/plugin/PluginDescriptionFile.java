// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.plugin;

/**
 * Stand-in for the server's PluginDescriptionFile: the name and version read from plugin.yml.
 */
public class PluginDescriptionFile
{
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }
}
