// Stand-in for the Minecraft 1.19.2 and 1.19.3 servers (NMS, v1_19_R1, v1_19_R2): compile-only variant of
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
 * fields also keep Java defaults (false, 0, null) rather than tracking the entity's state.
 */
public abstract class Entity
{
    /** Whether the entity is in a world (1.19.2, 1.19.3). */
    public boolean valid;

    /** Ticks lived (1.19.2, 1.19.3). */
    public int S;

    /** The world (1.19.2, 1.19.3). */
    public World s;

    /** The yaw of the previous tick (1.19.2, 1.19.3). */
    public float w;

    /** The entity id (1.19.2). */
    public int ae()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.19.2). */
    public DataWatcher ai()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.19.2, 1.19.3). */
    public void l(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.19.2, 1.19.3). */
    public void m(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.19.2). */
    public float dq()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.19.2). */
    public float cg()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.19.2). */
    public float ds()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.19.2). */
    public Vec3D cY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.19.2). */
    public boolean ct()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.19.2). */
    public UUID co()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.19.2). */
    public EntityTypes<?> ad()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.19.2). */
    public void e(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.19.2, 1.19.3). */
    public void e(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.19.2, 1.19.3). */
    public void j(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.19.2, 1.19.3). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.19.2, 1.19.3). */
    public void n(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.19.2, 1.19.3). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.19.2). */
    public void o(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The custom name (1.19.2, 1.19.3). */
    public IChatBaseComponent C_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.19.2); the position (1.19.3). */
    public Vec3D dd()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.19.2); sets the yaw (1.19.3). */
    public void p(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The entity id (1.19.3). */
    public int ah()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.19.3). */
    public DataWatcher al()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.19.3). */
    public void q(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.19.3). */
    public float dv()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.19.3). */
    public float ck()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.19.3). */
    public float dx()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.19.3). */
    public boolean cx()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.19.3). */
    public UUID cs()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.19.3). */
    public EntityTypes<?> ag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.19.3). */
    public Vec3D di()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.19.3). */
    public void f(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
