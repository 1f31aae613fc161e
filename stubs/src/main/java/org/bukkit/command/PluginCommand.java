package org.bukkit.command;

/**
 * Stand-in for the server's PluginCommand: a plug-in's command and the executor that runs it.
 */
public class PluginCommand extends Command
{
    private CommandExecutor executor;

    public PluginCommand(String name, String usage)
    {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    public CommandExecutor getExecutor()
    {
        return executor;
    }
}
