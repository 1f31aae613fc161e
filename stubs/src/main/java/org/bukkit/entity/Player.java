// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the server's Player: a command sender that is a player and not the console.
 */
public interface Player extends CommandSender
{
}
