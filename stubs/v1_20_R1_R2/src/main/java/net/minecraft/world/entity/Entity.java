// Stand-in for the Minecraft 1.20.1 and 1.20.2 servers (NMS, v1_20_R1, v1_20_R2): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

/**
 * Every method here throws instead of reading or changing the entity as the server class does. The
 * fields also keep Java defaults (false, 0) rather than tracking the entity's state.
 */
public abstract class Entity
{
    /** The yaw of the previous tick (1.20.1). */
    public float M;

    /** Ticks lived (1.20.1). */
    public int ag;

    /** Whether the entity is in a world (1.20.1, 1.20.2). */
    public boolean valid;

    /** The yaw of the previous tick (1.20.2). */
    public float N;

    /** Ticks lived (1.20.2). */
    public int ah;

    /** The entity id (1.20.1). */
    public int af()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.20.1). */
    public DataWatcher aj()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.20.1). */
    public void a_(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.20.1). */
    public void b_(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.20.1). */
    public float dy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.20.1). */
    public float cm()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.20.1). */
    public float dA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.20.1). */
    public Vec3D dg()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The custom name (1.20.1). */
    public IChatBaseComponent H_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.20.1). */
    public boolean cy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.20.1). */
    public UUID ct()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.20.1). */
    public EntityTypes<?> ae()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.20.1). */
    public Vec3D dl()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.20.1). */
    public World dI()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.20.1, 1.20.2). */
    public void e(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.20.1, 1.20.2). */
    public void j(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.20.1, 1.20.2). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.20.1, 1.20.2). */
    public void n(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.20.1, 1.20.2). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.20.1, 1.20.2). */
    public void e(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The entity id (1.20.2). */
    public int ah()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.20.2). */
    public float dB()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.20.2). */
    public float co()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.20.2). */
    public float dD()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.20.2). */
    public DataWatcher al()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.20.2). */
    public Vec3D dj()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The custom name (1.20.2). */
    public IChatBaseComponent N_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether a custom name is set (1.20.2). */
    public boolean cA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.20.2). */
    public UUID cv()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.20.2). */
    public EntityTypes<?> ag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.20.2). */
    public Vec3D do_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.20.2). */
    public World dL()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.20.2). */
    public void r(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.20.2). */
    public void s(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
