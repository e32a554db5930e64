// Stand-in for the Bukkit API (org.bukkit.entity.Entity): an entity in a world, implemented by the running server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender
{
    int getEntityId();

    UUID getUniqueId();

    /** A new Location object each call. */
    Location getLocation();

    World getWorld();

    Vector getVelocity();

    boolean teleport(Location location);

    boolean isValid();

    boolean isDead();

    /** The entity this one rides; null when it rides none. */
    Entity getVehicle();
}
