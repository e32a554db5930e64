/*
 * Static messaging helpers that write to the server console, the plugin logger, players or
 * operators. Most console methods choose between the plugin logger and the console sender using
 * the ReflectionUtils supportsAny and atLeast1_18 flags. Those that check Main.getInstance first
 * fall back to standard output or error while the plugin instance is absent. The prefix used for
 * chat and the logPrefix used for console lines are shared static state.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Log
{

    public static String prefix = "[CosmeticsCore] ";

    public static void setPrefix(String prefix)
    {
        Log.prefix = prefix;
    }

    /**
     * Copies prefix once during class initialization; a later setPrefix call does not change it,
     * only setLogPrefix does.
     */
    public static String logPrefix = prefix;

    public static void setLogPrefix(String prefix)
    {
        Log.logPrefix = prefix;
    }

    public static void info(CommandSender sender, String msg)
    {
        // The console always receives the message; the sender gets it too unless it is the console
        // itself, which would otherwise see it twice.
        Bukkit.getConsoleSender().sendMessage(prefix + msg);
        if (sender != null)
        {
            if (sender != Bukkit.getConsoleSender())
            {
                sender.sendMessage(prefix + msg);
            }
        }
    }

    /**
     * Only sends a info message to console.
     */
    public static void info(String msg)
    {
        if (Main.getInstance() == null)
        {
            System.out.println(logPrefix + msg);
            return;
        }

        // In this branch the plugin logger prints the text without translating '&' color codes;
        // the console branch translates them and adds logPrefix.
        if (ReflectionUtils.supportsAny && !ReflectionUtils.atLeast1_18)
        {
            Main.getInstance().getLogger().info(msg);
        }
        else
        {
            Bukkit.getConsoleSender().sendMessage(logPrefix + ChatColor.translateAlternateColorCodes('&', msg));
        }
    }

    /**
     * '&' color codes are translated in both branches; the level only matters in the logger
     * branch.
     */
    public static void logColored(String msg, Level level)
    {
        if (ReflectionUtils.supportsAny && !ReflectionUtils.atLeast1_18)
        {
            Main.getInstance().getLogger().log(level, ChatColor.translateAlternateColorCodes('&', msg));
        }
        else
        {
            Bukkit.getConsoleSender().sendMessage(logPrefix + ChatColor.translateAlternateColorCodes('&', msg));
        }
    }

    public static void error(String msg)
    {
        logColored(msg, Level.SEVERE);
    }

    public static void warn(String msg)
    {
        logColored(msg, Level.WARNING);
    }

    /**
     * Sends a severe message to console, colored red.
     */
    public static void severe2(String msg)
    {
        if (Main.getInstance() == null)
        {
            System.err.println(logPrefix + msg);
            return;
        }

        if (ReflectionUtils.supportsAny && !ReflectionUtils.atLeast1_18)
        {
            Main.getInstance().getLogger().severe(ChatColor.RED + msg);
        }
        else
        {
            // ANSI escape codes color the line red and reset it afterwards, since ChatColor codes
            // are not used in this branch.
            Main.getInstance().getLogger().severe("\u001B[0;31m" + msg + "\u001B[0m");
        }
    }

    public static void severeWithTrace(String msg, Throwable thr)
    {
        logWithTrace(msg, Level.SEVERE, thr);
    }

    /**
     * In the logger branch every level is written through severe(), with only the color prefix
     * differing: red for SEVERE, yellow for WARNING, none otherwise. The stack trace goes to
     * standard error through printStackTrace.
     */
    public static void logWithTrace(String msg, Level lvl, Throwable thr)
    {
        if (ReflectionUtils.supportsAny && !ReflectionUtils.atLeast1_18)
        {
            if (lvl == Level.SEVERE)
            {
                Main.getInstance().getLogger().severe(ChatColor.RED + msg);
            }
            else if (lvl == Level.WARNING)
            {
                Main.getInstance().getLogger().severe(ChatColor.YELLOW + msg);
            }
            else
            {
                Main.getInstance().getLogger().severe(msg);
            }
            thr.printStackTrace();
        }
        else
        {
            // The red escape stays open while the trace prints, and the final log call at the
            // given level sends the reset code.
            Main.getInstance().getLogger().severe("\u001B[0;31m" + msg);
            thr.printStackTrace();
            Main.getInstance().getLogger().log(lvl, "\u001B[0m");
        }
    }

    public static void error(String msg, Throwable thr)
    {
        logWithTrace(msg, Level.SEVERE, thr);
    }

    public static void warnWithContext(String context, String msg)
    {
        warning2(context + " | " + msg);
    }

    public static void warning2(String msg)
    {
        if (ReflectionUtils.supportsAny && !ReflectionUtils.atLeast1_18)
        {
            Main.getInstance().getLogger().warning(ChatColor.YELLOW + msg);
        }
        else
        {
            Main.getInstance().getLogger().warning("\u001B[0;33m" + msg + "\u001B[0m");
        }
    }

    public static void sendMessage2(CommandSender sender, String msg)
    {
        sender.sendMessage(msg);
    }

    public static void sendToConsole(String msg)
    {
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    public static void sendToPlayer(Player player, String msg)
    {
        player.sendMessage(prefix + msg);
    }

    public static void sendSilently(CommandSender ignoredSender, String ignoredMsg)
    {
        //No-op
    }

    public static void send(CommandSender sender, String msg)
    {
        sender.sendMessage(prefix + msg);
    }

    /**
     * Goes to the console and to every online operator, each with the chat prefix.
     */
    public static void broadcastToOps(String msg)
    {
        Bukkit.getConsoleSender().sendMessage(prefix + msg);
        for (Player player : Bukkit.getOnlinePlayers())
        {
            if (player.isOp())
            {
                player.sendMessage(prefix + msg);
            }
        }
    }

    public static void debug(Object o)
    {
        // Printed to standard output only when the cosmeticStore "debug" flag is true.
        if (Main.getInstance().cosmeticStore.getBoolean("debug"))
        {
            System.out.println(o);
        }
    }

    /**
     * Logs through severe2 and also shows the same text in red to the player.
     */
    public static void sendError(String msg, Player getter)
    {
        severe2(msg);
        getter.sendMessage(ChatColor.RED + msg);
    }

}
