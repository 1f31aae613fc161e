package org.bukkit.command;

/**
 * Stand-in for the server's Command: a command declared in plugin.yml, with its usage line.
 */
public class Command
{
    private final String name;
    private final String usage;

    protected Command(String name, String usage)
    {
        this.name = name;
        this.usage = usage;
    }

    public String getName()
    {
        return name;
    }

    public String getUsage()
    {
        return usage;
    }
}
