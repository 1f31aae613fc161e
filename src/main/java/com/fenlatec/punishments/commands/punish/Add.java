/*
 * Holds one punishment request built from the /punish add arguments. On doAdd, it writes the
 * request through the MySQL or SQLite class chosen by the caller's flag, then tells the sender
 * whether the insert succeeded.
 */
package com.fenlatec.punishments.commands.punish;

import com.fenlatec.punishments.PunishmentsManager;
import com.fenlatec.punishments.database.DatabaseMySQL;
import com.fenlatec.punishments.database.DatabaseSQLite;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Add
{
    String user;
    Player sender;
    String punishment;
    String time;
    String reason;
    PunishmentsManager plugin;
    
    /**
     * Result of the last insert; it stays false until doAdd runs.
     */
    boolean inserted = false;
    
    public Add(String user, Player sender, String punishment, String time, String reason, PunishmentsManager plugin)
    {
        this.user = user;
        this.sender = sender;
        this.punishment = punishment;
        this.time = time;
        this.reason = reason;
        this.plugin = plugin;
    }
    
    /**
     * A fresh database object is created on each call. The boolean its insert returns selects the
     * reply below: true gives the confirmation, and false gives the config hint.
     */
    public void doAdd(boolean sql)
    {    
        if (sql)
        {
            DatabaseMySQL dbM = new DatabaseMySQL(plugin);
            inserted = dbM.insertPunishment(user, sender, punishment, time, reason);
        }
        else
        {
            DatabaseSQLite dbL = new DatabaseSQLite(plugin);
            inserted = dbL.insertPunishment(user, sender, punishment, time, reason);
        }
        
        if (inserted)
        {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
            // The player name and reason are embedded before color translation, so any & codes
            // typed in them are also turned into colors.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2A punishement have been added for the player &o" + user + "&r&2 for the reason of &o" + reason + "."));
        }
        else
        {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4Failed to insert punishment, is the config right?"));
        }
    }
}
