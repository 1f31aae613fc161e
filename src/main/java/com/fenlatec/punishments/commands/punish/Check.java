/*
 * Looks up one player's punishments through the MySQL or SQLite class picked by the flag and keeps
 * the returned ResultSet in a field.
 */
package com.fenlatec.punishments.commands.punish;

import com.fenlatec.punishments.PunishmentsManager;
import com.fenlatec.punishments.database.DatabaseMySQL;
import com.fenlatec.punishments.database.DatabaseSQLite;

import java.sql.ResultSet;

import org.bukkit.entity.Player;

public class Check
{
    Player player;
    PunishmentsManager plugin;
    String user;
    ResultSet rs;
    
    public Check(Player player, PunishmentsManager plugin, String user)
    {
        this.player = player;
        this.plugin = plugin;
        this.user = user;
    }
    
    /**
     * Any message to the requesting player is left to checkUser, which receives that player;
     * nothing is sent from here.
     */
    public void doCheck(boolean sql)
    {
        if (sql)
        {
            DatabaseMySQL dbM = new DatabaseMySQL(plugin);
            rs = dbM.checkUser(user, player);
        }
        else
        {
            DatabaseSQLite dbL = new DatabaseSQLite(plugin);
            rs = dbL.checkUser(user, player);
        }
    }
}
