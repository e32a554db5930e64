// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): an entity is hurt by another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, where this event extends EntityDamageEvent, this stub extends EntityEvent
 * directly and has no damage amount or damage cause.
 */
public class EntityDamageByEntityEvent extends EntityEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity damager;
    private boolean cancelled;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee)
    {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager()
    {
        return damager;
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
