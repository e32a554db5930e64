/*
 * Base for plugin commands that sends each call on by sender type: players go to
 * handlePlayerCommand and the server console to handleConsoleCommand.
 */
package dev.lone.cosmeticscore.main;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BaseCommand implements CommandExecutor, TabCompleter
{
    /**
     * Constructing a subclass is what registers it, so name must be declared as a command of the
     * plugin, since getCommand returns null for undeclared names.
     */
    protected BaseCommand(JavaPlugin plugin, String name)
    {
        plugin.getCommand(name).setExecutor(this);
        plugin.getCommand(name).setTabCompleter(this);
    }

    protected abstract void handlePlayerCommand(Player player, Command command, String label, String[] args);

    protected abstract void handleConsoleCommand(ConsoleCommandSender console, Command command, String label, String[] args);

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        // Senders that are neither a player nor the console, such as command blocks, fall through
        // and get no response. Because the method always returns true, Bukkit never prints the
        // usage text.
        if (sender instanceof Player pl)
        {
            handlePlayerCommand(pl, command, label, args);
        }
        else if (sender instanceof ConsoleCommandSender cns)
        {
            handleConsoleCommand(cns, command, label, args);
        }
        return true;
    }

    @Override
    public List onTabComplete(CommandSender sender, Command command, String label, String[] args)
    {
        // By default, no suggestions are offered.
        return List.of();
    }
}
