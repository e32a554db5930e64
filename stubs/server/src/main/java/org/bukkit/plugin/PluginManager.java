// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): loaded plug-ins and the event bus, implemented by the running server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager
{
    /** The loaded plug-in of that name (enabled or not); null when none is loaded. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /** Registers every @EventHandler method of the listener in its event's HandlerList. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's registered listeners in priority order; a failing handler is logged, not thrown. */
    void callEvent(Event event);
}
