// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command
{
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner)
    {
        super(name);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin()
    {
        return owningPlugin;
    }

    public CommandExecutor getExecutor()
    {
        return executor;
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter()
    {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer)
    {
        this.completer = completer;
    }

    /** Hands the command to the executor; false (usage should be shown) when there is none or it declines. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args)
    {
        // Bukkit throws for a disabled plugin and defaults the executor to the plugin; here both
        // return false.
        if (!owningPlugin.isEnabled() || executor == null)
            return false;
        return executor.onCommand(sender, this, commandLabel, args);
    }

    /** Asks the tab completer (or an executor that is one); an empty list when neither answers. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }
}
