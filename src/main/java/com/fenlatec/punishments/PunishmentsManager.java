/*
 * Bukkit plugin entry point that, on enable, writes the default config, optionally runs an update
 * check, and picks MySQL or SQLite as the punishment store before registering the /punish
 * executor. The chosen backend is a boolean handed to the Punish executor by value, so later
 * changes to the field here do not reach it.
 */
package com.fenlatec.punishments;

import com.fenlatec.punishments.commands.Punish;
import com.fenlatec.punishments.database.DatabaseMySQL;
import com.fenlatec.punishments.database.DatabaseSQLite;
import com.fenlatec.punishments.utility.UpdateChecker;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PunishmentsManager extends JavaPlugin
{
    /**
     * True only once a MySQL connection succeeded in onEnable; false means SQLite. It is read
     * once, when registerCommands builds the executor.
     */
    private boolean sql = false;
    
    @Override
    public void onEnable()
    {   
        registerConfig();
        PluginDescriptionFile pdfFile = this.getDescription();
        // The flag is compared as a string, so any value other than a case-insensitive true
        // disables the update check.
        if (getConfig().getString("CheckUpdates").equalsIgnoreCase("true"))
        {
            UpdateChecker up = new UpdateChecker(this);
            up.checkUpdate(pdfFile.getVersion());
        }
        
        if (getConfig().getString("Database.UseMySQL").equalsIgnoreCase("true"))
        {
            DatabaseMySQL dbM = new DatabaseMySQL(this);
            
            // On a failed MySQL connect the field stays false, so commands fall back to SQLite.
            if (dbM.connectMySQL())
            {
                sql = true;
            }
            else
            {
                getLogger().info("Error connecting to the MySQL server, check config, using SQLite insted.");
                DatabaseSQLite dbL = new DatabaseSQLite(this);
                dbL.getSQLConnection();
            }
        }
        else
        {
            DatabaseSQLite dbL = new DatabaseSQLite(this);
            dbL.getSQLConnection();
        }
        
        // Must run after the backend choice above, because Punish copies sql when it is
        // constructed and would otherwise always get false.
        registerCommands();
    }
    
    @Override
    public void onDisable()
    {
        getLogger().info("Has been disabled.");
    }
    
    public void registerCommands()
    {
        PluginDescriptionFile pdfFile = this.getDescription();
        this.getCommand("punish").setExecutor(new Punish(pdfFile.getVersion(), this, sql));
    }
    
    private void registerConfig()
    {
        // copyDefaults fills in keys missing from the file with the bundled defaults, and
        // saveConfig writes them to disk, so keys present in the defaults are also present on disk
        // after the first run.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }
}
