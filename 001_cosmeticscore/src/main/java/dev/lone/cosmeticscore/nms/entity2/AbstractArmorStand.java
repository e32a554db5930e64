/*
 * Base for a client-side armor stand cosmetic driven only by packets. Instances come from create,
 * which hands the vehicle, location and marker flag to ReflectionUtils along with one static cache
 * key shared by all calls. Subclasses supply spawning, rotation, equipment, mounting and metadata
 * sends. The base class builds a Location from the position and the subclass's yaw and pitch, and
 * fixes the order of steps for a full or per-player respawn.
 */
package dev.lone.cosmeticscore.nms.entity2;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.OptionalValue;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Client-side armor stand handled only through packets, carrying a helmet item and optionally a custom name.
 * The concrete implementation is picked per server version.
 */
public abstract class AbstractArmorStand extends CosmeticBase
{
    /**
     * The float literal is widened to double, so the stored value is the nearest float rather than
     * exactly 1.48125.
     */
    public static double scaleFactor = 1.48125f;
    public int entityId;
    public Position position;
    protected PacketContainer teleportPacket;
    /**
     * Entity id of the vehicle the spawn packets of the 1.20.6+ adapters mount the stand on; -1 for none.
     */
    public int vehicleId = -1;
    /**
     * Players the world and nearby sends of the 1.20.6+ adapters skip; empty, so everyone gets them.
     */
    protected final Set<Player> excludedPlayers = new HashSet<>();


    /**
     * Starts empty and is the same object for every create call.
     */
    static OptionalValue cacheKey = OptionalValue.of(null);

    public static AbstractArmorStand create(Entity vehicle, Location location)
    {
        // Without an explicit flag, the stand is created as a marker.
        return create(vehicle, location, true);
    }

    public static AbstractArmorStand create(Entity vehicle, Location location, boolean marker)
    {
        return (AbstractArmorStand) ReflectionUtils.create(AbstractArmorStand.class, cacheKey, vehicle, location, marker);
    }


    public Position getPosition()
    {
        return position;
    }

    public Location getLocation()
    {
        // Yaw and pitch come from the subclass getters rather than from position, and the world is
        // set last.
        Location location = position.toLocation2();
        location.setYaw(getHeadYaw());
        location.setPitch(getPitch());
        location.setWorld(world);
        return location;
    }

    public abstract void spawnFor(Entity entity);

    public abstract void spawnForPlayer(Player player, Entity vehicle);

    public abstract void updateEntity(Entity vehicle);

    public void respawn(World world, Entity entity)
    {
        // The destroy runs before the world changes, and the new spawn runs after it, so the new
        // spawn sees the new world.
        destroy();
        setWorld(world);
        updateEntity(entity);
    }

    public void respawnForPlayer(World world, Player player, Entity entity)
    {
        // Only this player gets the hide and the respawn; other viewers are left as they are.
        hideFrom(player);
        setWorld(world);
        spawnForPlayer(player, entity);
    }


    public abstract float getHeadYaw();

    public abstract float getPitch();

    public abstract void setYaw(float yaw);

    public abstract void syncYawWith(Entity e);

    public abstract void setHeadPose(Player player, float x, float y, float z);

    public abstract void setPositionAndRotation(double x, double y, double z, float pitch, float yaw);

    public abstract void broadcastRotation(Location loc);

    public abstract void broadcastRotationIn(World world);

    public abstract void sendRotationTo(Player p);

    public abstract void setHelmet(ItemStack item);

    public abstract void resendEquipment();


    public abstract void sendHelmetTo(Player p, ItemStack item);

    public abstract void sendEquipmentTo(Player p);

    public abstract void hideHelmetFrom(Player p);

    public abstract void mountFor(Player p, int passengerId);

    public abstract void sendMetadataTo(Player p);

    public void updateHelmet(ItemStack item, ItemStack previousItem)
    {
        // The base version ignores previousItem; subclasses can override it to use it.
        setHelmet(item);
    }

    public void updateHelmetFor(Player p, ItemStack view, ItemStack newItem)
    {
        // The view item is what gets sent, and newItem is unused here.
        sendHelmetTo(p, view);
    }

    public abstract void setCustomNameFrom(Entity entity);

    public abstract void setCustomNameVisible(boolean name);

}
