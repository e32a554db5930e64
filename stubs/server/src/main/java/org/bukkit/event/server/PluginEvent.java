// Stand-in for the Bukkit API (org.bukkit.event.server.PluginEvent): base of events about one plug-in.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

public abstract class PluginEvent extends Event
{
    private final Plugin plugin;

    public PluginEvent(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }
}
