// Stand-in for the ModelEngine 3 API (a modeled entity's range manager): the players who see the model; a player
// sees it while within the render distance of the base, or when forced.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.Dummy;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Only tracks viewer ids; unlike ModelEngine, it never spawns or hides the model for anyone.
 */
public class RangeManager
{
    private final Dummy base;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private int renderDistance;

    RangeManager(Dummy base)
    {
        this.base = base;
    }

    /** In blocks. */
    public void setRenderDistance(int distance)
    {
        this.renderDistance = distance;
    }

    /** Adds or removes the player as a viewer by distance. */
    public void updatePlayer(Player player)
    {
        Location at = base.getLocation();
        Location from = player.getLocation();
        if (at != null && Objects.equals(at.getWorld(), from.getWorld()) && at.distance(from) <= renderDistance)
            viewers.add(player.getUniqueId());
        else
            viewers.remove(player.getUniqueId());
    }

    public void removePlayer(Player player)
    {
        viewers.remove(player.getUniqueId());
    }

    public void forceSpawn(Player player)
    {
        viewers.add(player.getUniqueId());
    }

    void clear()
    {
        viewers.clear();
    }
}
