// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.command;

/**
 * Stand-in for the server's CommandExecutor. Returning false makes the server send the command's
 * usage.
 */
public interface CommandExecutor
{
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
