// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.command;

/**
 * Stand-in for the server's PluginCommand: a plug-in's command and the executor that runs it.
 */
public class PluginCommand extends Command
{
    private CommandExecutor executor;

    public PluginCommand(String usage)
    {
        super(usage);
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
