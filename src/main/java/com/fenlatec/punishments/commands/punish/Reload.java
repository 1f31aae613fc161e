/*
 * Re-reads the config for /punish reload and chooses the backend again by the same rules as plugin
 * startup: MySQL if enabled and reachable, otherwise SQLite. The result is pushed into the Punish
 * executor through setDB, because that executor keeps its own copy of the flag and would otherwise
 * go on using the startup choice.
 */
package com.fenlatec.punishments.commands.punish;

import com.fenlatec.punishments.PunishmentsManager;
import com.fenlatec.punishments.commands.Punish;
import com.fenlatec.punishments.database.DatabaseMySQL;
import com.fenlatec.punishments.database.DatabaseSQLite;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;

public class Reload
{
    Player player;
    PunishmentsManager plugin;
    Punish punish;
    
    public Reload(Player player, PunishmentsManager plugin, Punish punish)
    {
        this.player = player;
        this.plugin = plugin;
        this.punish = punish;
    }

    public void reload()
    {
        // reloadConfig replaces the in-memory config from disk, and saveConfig then writes that
        // config back.
        plugin.reloadConfig();
        plugin.saveConfig();

        // As in onEnable, only a case-insensitive true enables MySQL.
        if (plugin.getConfig().getString("Database.UseMySQL").equalsIgnoreCase("true"))
        {
            DatabaseMySQL dbM = new DatabaseMySQL(plugin);

            if (dbM.connectMySQL())
            {
                punish.setDB(true);
            }
            else
            {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cError connecting to the MySQL server, check config, using SQLite insted."));
                // The flag is set to false explicitly, so a reload can switch an executor that was
                // using MySQL back to SQLite.
                punish.setDB(false);
                DatabaseSQLite dbL = new DatabaseSQLite(plugin);
                dbL.getSQLConnection();
            }
        }
        else
        {
            punish.setDB(false);
            DatabaseSQLite dbL = new DatabaseSQLite(plugin);
            dbL.getSQLConnection();
        }

        // The confirmation is sent on every path, including when MySQL failed and SQLite was used
        // instead.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2Config reloaded!"));
    }
}
