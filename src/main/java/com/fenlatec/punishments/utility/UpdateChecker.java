package com.fenlatec.punishments.utility;

import com.fenlatec.punishments.PunishmentsManager;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the latest version, as plain text, from the address in the UpdateURL config key and logs
 * whether it differs from the running one. A failed fetch is only logged.
 */
public class UpdateChecker
{
    private PunishmentsManager plugin;
    
    public UpdateChecker(PunishmentsManager plugin)
    {
        this.plugin = plugin;
    }
    
    public void checkUpdate(String currentVersion)
    {
        try (InputStream in = URI.create(plugin.getConfig().getString("UpdateURL")).toURL().openStream())
        {
            String latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (latest.equals(currentVersion))
            {
                plugin.getLogger().info("The plugin is up to date (version " + currentVersion + ").");
            }
            else
            {
                plugin.getLogger().info("A new version is available: " + latest + " (running " + currentVersion + ").");
            }
        }
        catch (Exception e)
        {
            plugin.getLogger().info("Unable to check for updates: " + e);
        }
    }
}
