/*
 * Prints help pages to a player: a general page listing the check, add and help subcommands, and
 * detailed pages for check and add. Each page opens with the same colored header and the version
 * string given at construction, which Punish takes from the plugin description.
 */
package com.fenlatec.punishments.commands.punish;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Help
{
    private String version;
    
    public Help(String version)
    {
        this.version = version;
    }

    /**
     * General page shown for both /punish and /punish help.
     */
    public void doHelp(Player player)
    {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
        // The version is appended after translation, so any & in it is shown as typed rather than
        // as a color code.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7&o") + "Version: " + version);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/punish &chelp &6<command> &f- &7Displays detailed info for a command."));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/punish &ccheck &6<player> &f- &7Checks if player had any punishment."));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/punish &cadd &6<player> &6<punishment> &6<time> &6<reason> &f- &7Adds a new punishment to the database."));
    }
    
    /**
     * Shown for /punish help check.
     */
    public void checkHelp(Player player)
    {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7&o") + "Version: " + version);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/punish &ccheck &6<player>"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Gets all punishments from a specific player."));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Command example: /punish check ExamplePlayer"));
    }
    
    /**
     * Shown for /punish help add. The example matches the five-argument form Punish expects, with
     * a one-word reason.
     */
    public void addHelp(Player player)
    {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7&o") + "Version: " + version);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/punish &cadd &6<player> &6<punishment> &6<time> &6<reason>"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Adds a punnishment for a player to the database."));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Command example: /punish add ExamplePlayer Mute 30m Spam"));
    }
}
