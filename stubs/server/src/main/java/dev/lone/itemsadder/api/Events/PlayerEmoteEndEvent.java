// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.Events.PlayerEmoteEndEvent): a player's emote has ended.
package dev.lone.itemsadder.api.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Carries only the player; handlers share one static list.
 */
public class PlayerEmoteEndEvent extends PlayerEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerEmoteEndEvent(Player player)
    {
        super(player);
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
