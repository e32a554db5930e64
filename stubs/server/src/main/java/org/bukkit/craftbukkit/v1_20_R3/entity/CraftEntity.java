// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity): the Bukkit side of a server
// entity (each server entity has one, made on first getBukkitEntity()).
package org.bukkit.craftbukkit.v1_20_R3.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

public class CraftEntity implements org.bukkit.entity.Entity
{
    protected final CraftServer server;
    protected final Entity entity;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private org.bukkit.entity.Entity vehicle;

    public CraftEntity(CraftServer server, Entity entity)
    {
        this.server = server;
        this.entity = entity;
    }

    public Entity getHandle()
    {
        return entity;
    }

    @Override
    public int getEntityId()
    {
        return entity.aj();
    }

    @Override
    public java.util.UUID getUniqueId()
    {
        return entity.cw();
    }

    @Override
    public Location getLocation()
    {
        Vec3D pos = entity.dk();
        return new Location(getWorld(), pos.c, pos.d, pos.e, entity.dC(), entity.dE());
    }

    /** The world the entity is in; null when its level is not one of the server's worlds. */
    @Override
    public CraftWorld getWorld()
    {
        return server.getWorld(entity.dM());
    }

    @Override
    public Vector getVelocity()
    {
        Vec3D v = entity.dp();
        return new Vector(v.c, v.d, v.e);
    }

    /** Moves the entity (no events for entities other than players). */
    @Override
    public boolean teleport(Location location)
    {
        // This stub always moves the entity and returns true; CraftBukkit returns false for an
        // entity that carries passengers or has been removed.
        moveTo(location);
        return true;
    }

    /** Sets world, position and rotation. */
    protected void moveTo(Location location)
    {
        if (location.getWorld() instanceof CraftWorld world)
            entity.setLevel(world.getHandle());
        entity.a_(location.getX(), location.getY(), location.getZ());
        entity.r(location.getYaw());
        entity.s(location.getPitch());
    }

    @Override
    public boolean isValid()
    {
        return entity.valid && !isDead();
    }

    @Override
    public boolean isDead()
    {
        return !entity.valid;
    }

    @Override
    public org.bukkit.entity.Entity getVehicle()
    {
        // Only what setVehicle stored here; CraftBukkit reads the server entity's own vehicle.
        return vehicle;
    }

    /** Puts the entity on a vehicle (null gets it off); the stand-in keeps no passenger packets. */
    public void setVehicle(org.bukkit.entity.Entity vehicle)
    {
        this.vehicle = vehicle;
    }

    /** One value per owning plug-in: a new value replaces that plug-in's old one. */
    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue)
    {
        List<MetadataValue> values = metadata.computeIfAbsent(metadataKey, k -> new CopyOnWriteArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == newMetadataValue.getOwningPlugin());
        values.add(newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey)
    {
        return new ArrayList<>(metadata.getOrDefault(metadataKey, List.of()));
    }

    /** Entities other than players get no messages. */
    @Override
    public void sendMessage(String message)
    {
    }

    @Override
    public String getName()
    {
        return entity.ai().key;
    }

    @Override
    public boolean hasPermission(String name)
    {
        return isOp();
    }

    @Override
    public boolean isOp()
    {
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftEntity other && other.getEntityId() == getEntityId();
    }

    @Override
    public int hashCode()
    {
        return getEntityId();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + getEntityId() + "}";
    }
}
