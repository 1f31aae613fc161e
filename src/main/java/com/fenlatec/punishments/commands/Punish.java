/*
 * Routes /punish subcommands from players to the Help, Check, Add and Reload helpers after
 * permission checks. When usage or permission fails, it sends a colored header plus an error line.
 * Each call builds a fresh helper object; Check and Add receive the current sql flag, which picks
 * MySQL when true and SQLite when false. Reload gets this executor so it can change that flag
 * through setDB after re-reading the config. The return value tells Bukkit whether the command was
 * handled, and false makes Bukkit also print the command's usage text.
 */
package com.fenlatec.punishments.commands;

import com.fenlatec.punishments.PunishmentsManager;
import com.fenlatec.punishments.commands.punish.Add;
import com.fenlatec.punishments.commands.punish.Check;
import com.fenlatec.punishments.commands.punish.Help;
import com.fenlatec.punishments.commands.punish.Reload;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Punish implements CommandExecutor
{
    PunishmentsManager plugin;
    private String version;
    /**
     * Backend selector shared with Reload: set at construction from PunishmentsManager, replaced
     * by setDB, and read on each check or add.
     */
    private boolean sql;
    
    public Punish(String version, PunishmentsManager plugin, boolean sql)
    {
        this.version = version;
        this.plugin = plugin;
        this.sql = sql;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        // Only successful dispatches set this to true; console use, denied permission, wrong
        // argument counts and unknown subcommands all return false.
        boolean toReturn = false;
        
        // Every branch below casts sender to Player, so non-players are turned away first. The
        // label test that follows compares the alias the player typed, so a different alias for
        // this command falls through and returns false.
        if (!(sender instanceof Player))
        {
            sender.sendMessage("You can't use this command from the console!");
        }
        else if (label.equalsIgnoreCase("punish"))
        {
            // The base punishments.punish permission, or operator status, gates every subcommand;
            // check and add also require their own permission on top of it.
            if (sender.hasPermission("punishments.punish") || sender.isOp())
            {
                // A bare /punish shows the same general help as /punish help.
                if (args.length == 0)
                {
                    Player player = (Player) sender;
                    Help help = new Help(version);
                    help.doHelp(player);
                    toReturn = true;
                }
                else if (args[0].equalsIgnoreCase("help"))
                {
                    // Help takes at most one topic: /punish help check and /punish help add get
                    // detailed pages, and anything else gets the no-help message.
                    if (args.length == 1)
                    {
                        Player player = (Player) sender;
                        Help help = new Help(version);
                        help.doHelp(player);
                        toReturn = true;
                    }
                    else if (args.length == 2 && args[1].equalsIgnoreCase("check"))
                    {
                        Player player = (Player) sender;
                        Help help = new Help(version);
                        help.checkHelp(player);
                        toReturn = true;
                    }
                    else if (args.length == 2 && args[1].equalsIgnoreCase("add"))
                    {
                        Player player = (Player) sender;
                        Help help = new Help(version);
                        help.addHelp(player);
                        toReturn = true;
                    }
                    else
                    {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7No help available for that command."));
                    }
                }
                else if (args[0].equalsIgnoreCase("check"))
                {
                    // punishments.check is required in addition to punishments.punish.
                    if (sender.hasPermission("punishments.check") || sender.isOp())
                    {
                        // Exactly one player name is accepted; for example, /punish check Steve
                        // gives args [check, Steve].
                        if (args.length == 2)
                        {
                            Player player = (Player) sender;
                            String user = args[1];
                            Check check = new Check(player, plugin, user);
                            // The current flag is passed at call time, so a reload that changed
                            // the backend takes effect on the next check.
                            check.doCheck(sql);
                            toReturn = true;
                        }
                        else
                        {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Wrong usage."));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Correct usage: &3/punish &ccheck &6<player>"));
                        }
                    }
                    else
                    {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4You have no permissions to perform this command!"));
                    }
                }
                else if (args[0].equalsIgnoreCase("add"))
                {
                    if (sender.hasPermission("punishments.add") || sender.isOp())
                    {
                        // Exactly five arguments are required, so the reason must be a single
                        // word. /punish add Steve Mute 30m Spam yields args [add, Steve, Mute,
                        // 30m, Spam], while a two-word reason gives six and hits the usage
                        // message.
                        if (args.length == 5)
                        {
                            String user = args[1];
                            String punishment = args[2];
                            String time = args[3];
                            String reason = args[4];
                            
                            // No parsing happens here; punishment and time go on as the raw
                            // strings typed.
                            Add add = new Add(user, (Player) sender, punishment, time, reason, plugin);
                            add.doAdd(sql);
                            toReturn = true;
                        }
                        else
                        {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Wrong usage."));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Correct usage: &3/punish &cadd &6<player> &6<punishment> &6<time> &6<reason>"));
                        }
                    }
                    else
                    {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4You have no permissions to perform this command!"));
                    }
                }
                else if (args[0].equalsIgnoreCase("reload") && args.length == 1)
                {
                    // Reload needs only punishments.punish and takes no further arguments; /punish
                    // reload extra falls through to the not-found message.
                    Reload reload = new Reload((Player) sender, plugin, this);
                    reload.reload();
                    toReturn = true;
                }
                else
                {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Command not found &3/punish help &7for help."));
                }
            }
            else
            {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c&m-&6&m-&e&m-&a&m-&b&m-&3&l") + " Punishments Manager " + ChatColor.translateAlternateColorCodes('&', "&b&m-&a&m-&e&m-&6&m-&c&m-"));
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4You have no permissions to perform this command!"));
            }
        }
        return toReturn;
    }
    
    /**
     * Called by Reload to switch the backend used by later check and add calls; a null argument
     * would throw when it is unboxed into the primitive field.
     */
    public void setDB(Boolean sql)
    {
        this.sql = sql;
    }
}
