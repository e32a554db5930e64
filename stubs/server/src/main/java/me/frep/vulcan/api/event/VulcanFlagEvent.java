// Stand-in for the Vulcan anticheat API (me.frep.vulcan.api.event.VulcanFlagEvent): a check flags a player;
// cancelling it drops the flag.
package me.frep.vulcan.api.event;

import me.frep.vulcan.api.check.Check;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Holds the player and check exactly as given; cancellation is a stored flag, false until set.
 */
public class VulcanFlagEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Check check;
    private boolean cancelled;

    public VulcanFlagEvent(Player player, Check check)
    {
        this.player = player;
        this.check = check;
    }

    public Player getPlayer()
    {
        return player;
    }

    public Check getCheck()
    {
        return check;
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
