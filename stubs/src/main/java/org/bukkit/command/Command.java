// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.command;

/**
 * Stand-in for the server's Command: a command declared in plugin.yml, with its usage line.
 */
public class Command
{
    private final String usage;

    protected Command(String usage)
    {
        this.usage = usage;
    }

    public String getUsage()
    {
        return usage;
    }
}
