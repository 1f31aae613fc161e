// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.configuration.file;

/**
 * Stand-in for the server's configuration options: whether saving writes the defaults too.
 */
public class FileConfigurationOptions
{
    private boolean copyDefaults = false;

    public FileConfigurationOptions copyDefaults(boolean value)
    {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults()
    {
        return copyDefaults;
    }
}
