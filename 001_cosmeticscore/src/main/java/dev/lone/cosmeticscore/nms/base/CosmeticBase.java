/*
 * Shared base for single-entity cosmetics: it keeps the world, a Position and a cached packet, and
 * builds world moves and teleports out of the subclass's destroy, spawnInWorld and three-double
 * setPosition.
 */
package dev.lone.cosmeticscore.nms.base;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.CosmeticEntity;
import dev.lone.cosmeticscore.main.Position;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public abstract class CosmeticBase implements CosmeticEntity
{
    public static final double MOUNT_OFFSET = 1.35;
    public static final double PLAYER_HEIGHT = 1.7999999523162842D;
    public static final double PLAYER_EYE_HEIGHT = PLAYER_HEIGHT + 0.5;
    public int entityId;
    
    protected World world;
    protected Position position;
    protected PacketContainer lastPacket;
    
    @Override
    public void setWorld(World world)
    {
        this.world = world;
    }
    
    @Override
    public void moveToWorld(World world)
    {
        // Order matters: destroy runs while world still holds the old world, and spawnInWorld runs
        // only after setWorld has stored the new one.
        destroy();
        setWorld(world);
        spawnInWorld();
    }
    
    @Override
    public void teleportTo(Location location)
    {
        setPosition(location.getX(), location.getY(), location.getZ());
    }
    
    public void setPosition(Vector vector)
    {
        setPosition(vector.getX(), vector.getY(), vector.getZ());
    }
    
    public World getWorld()
    {
        return world;
    }
}
