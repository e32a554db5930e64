/*
 * Bukkit player event that carries only the player leaving the wardrobe; listeners receive it
 * through the shared handler list.
 */
package dev.lone.cosmeticscore.api.temporary.event;

import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.NotNull;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class ExitWardrobeEvent extends PlayerEvent {
    /**
     * One list per event class; getHandlers and getHandlerList must return this same instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public ExitWardrobeEvent(Player who) {
        super(who);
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
