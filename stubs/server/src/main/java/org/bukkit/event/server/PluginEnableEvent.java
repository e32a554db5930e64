// Stand-in for the Bukkit API (org.bukkit.event.server.PluginEnableEvent): a plug-in was enabled.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public class PluginEnableEvent extends PluginEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    public PluginEnableEvent(Plugin plugin)
    {
        super(plugin);
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
