// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.command;

/**
 * Stand-in for the server's CommandSender: who typed a command.
 */
public interface CommandSender
{
    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}
