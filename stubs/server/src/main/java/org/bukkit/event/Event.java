// Stand-in for the Bukkit API (org.bukkit.event.Event): base of every event; each concrete event names its HandlerList.
package org.bukkit.event;

public abstract class Event
{
    /** The same list the event class's static getHandlerList() returns. */
    public abstract HandlerList getHandlers();
}
