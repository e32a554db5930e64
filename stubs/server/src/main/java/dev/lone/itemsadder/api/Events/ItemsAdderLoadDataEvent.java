// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent): fired when the item data
// has been loaded, the first time or on a reload.
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ItemsAdderLoadDataEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Cause cause;

    public ItemsAdderLoadDataEvent(Cause cause)
    {
        this.cause = cause;
    }

    public Cause getCause()
    {
        return cause;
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

    public enum Cause
    {
        FIRST_LOAD,
        RELOAD
    }
}
