// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerRespawnEvent): a dead player respawns.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    private Location respawnLocation;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation)
    {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation()
    {
        return respawnLocation;
    }

    /**
     * Stored without checks here; Bukkit throws IllegalArgumentException for a null location or
     * for one with no world.
     */
    public void setRespawnLocation(Location respawnLocation)
    {
        this.respawnLocation = respawnLocation;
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
