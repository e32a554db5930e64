// Stand-in for the Minecraft 1.19.4 server (NMS, v1_19_R3): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members that
// version's adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

/**
 * Every method here throws instead of reading or changing the entity as the server class does. The
 * fields also keep Java defaults (false, 0, null) rather than tracking the entity's state.
 */
public abstract class Entity
{
    /** The world (1.19.4). */
    public World H;

    /** The yaw of the previous tick (1.19.4). */
    public float L;

    /** Ticks lived (1.19.4). */
    public int ag;

    /** Whether the entity is in a world (1.19.4). */
    public boolean valid;

    /** The entity id (1.19.4). */
    public int af()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.19.4). */
    public DataWatcher aj()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.19.4). */
    public void f(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.19.4). */
    public void e(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.19.4). */
    public void r(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.19.4). */
    public void s(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.19.4). */
    public float dw()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.19.4). */
    public float ck()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.19.4). */
    public float dy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.19.4). */
    public Vec3D de()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The custom name (1.19.4). */
    public IChatBaseComponent G_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.19.4). */
    public boolean cx()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.19.4). */
    public UUID cs()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.19.4). */
    public EntityTypes<?> ae()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.19.4). */
    public Vec3D dj()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.19.4). */
    public void e(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.19.4). */
    public void e(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.19.4). */
    public void j(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.19.4). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.19.4). */
    public void n(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.19.4). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
