// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent): a player died.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, where this event extends EntityDeathEvent, this stub has no drops, experience or
 * death message.
 */
public class PlayerDeathEvent extends EntityEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerDeathEvent(Player player)
    {
        super(player);
    }

    @Override
    public Player getEntity()
    {
        return (Player) entity;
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
