/*
 * Bukkit event that carries the player and a cancelled flag which handlers may set; the code
 * firing it reads isCancelled() afterwards. Bukkit's event system needs the instance getHandlers()
 * and the static getHandlerList() to return the same shared HandlerList.
 */
package dev.lone.cosmeticscore.api.temporary.event;

import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.NotNull;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired for a player about to enter the wardrobe; cancelling it keeps the wardrobe closed.
 */
public class EnterWardrobeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    public EnterWardrobeEvent(Player who) {
        super(who);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
