// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.Events.PlayerEmotePlayEvent): a player starts an emote;
// cancelling it stops the emote.
package dev.lone.itemsadder.api.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Cancellation is only a stored flag, false until a handler sets it.
 */
public class PlayerEmotePlayEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;

    public PlayerEmotePlayEvent(Player player)
    {
        super(player);
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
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
