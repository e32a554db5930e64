// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the base entity).
package net.minecraft.server.v1_16_R3;

import java.util.UUID;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;

/**
 * Every method throws UnsupportedOperationException here, whereas the server's entity returns its
 * id, UUID, position, motion and name and applies its setters; the public fields are plain and
 * start at Java defaults.
 */
public abstract class Entity
{
    public float yaw;
    public float pitch;
    public int ticksLived;
    public boolean valid;
    public World world;

    public int getId()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public UUID getUniqueID()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public DataWatcher getDataWatcher()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setPosition(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public Vec3D getPositionVector()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public Vec3D getMot()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setInvisible(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setNoGravity(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setCustomName(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public IChatBaseComponent getDisplayName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setCustomNameVisible(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public boolean getCustomNameVisible()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public CraftEntity getBukkitEntity()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
