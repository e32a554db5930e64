// Stand-in for ModelEngine (com.ticxo.modelengine.api.entity.Dummy): an invisible base entity that exists only as a
// position and rotation for a model, with its render radius and per-player forced visibility.
package com.ticxo.modelengine.api.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Dummy
{
    private Location location;
    private float xHeadRot;
    private float yBodyRot;
    private float yHeadRot;
    private int renderRadius;
    private final Map<UUID, Boolean> forceHidden = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> forceViewing = new ConcurrentHashMap<>();

    public Dummy()
    {
    }

    public Location getLocation()
    {
        return location == null ? null : location.clone();
    }

    public void setLocation(Location location)
    {
        this.location = location.clone();
    }

    /**
     * The rotation, render radius and forced-visibility setters here only store values that
     * nothing reads back, whereas ModelEngine uses them to decide how the model is shown and to
     * whom.
     */
    public void setXHeadRot(float pitch)
    {
        this.xHeadRot = pitch;
    }

    public void setYBodyRot(float yaw)
    {
        this.yBodyRot = yaw;
    }

    public void setYHeadRot(float yaw)
    {
        this.yHeadRot = yaw;
    }

    public void setRenderRadius(int radius)
    {
        this.renderRadius = radius;
    }

    public void setForceHidden(Player player, boolean hidden)
    {
        forceHidden.put(player.getUniqueId(), hidden);
    }

    public void setForceViewing(Player player, boolean viewing)
    {
        forceViewing.put(player.getUniqueId(), viewing);
    }
}
