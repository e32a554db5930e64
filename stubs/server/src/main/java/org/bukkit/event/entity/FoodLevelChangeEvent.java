// Stand-in for the Bukkit API (org.bukkit.event.entity.FoodLevelChangeEvent): a human's food level is about to change.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, this stub has no food level to read or set and no item being eaten.
 */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity what)
    {
        super(what);
    }

    @Override
    public HumanEntity getEntity()
    {
        return (HumanEntity) entity;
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
