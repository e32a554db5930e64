// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

/**
 * Every method here throws instead of reading or changing the entity. The fields keep Java's
 * defaults (false, 0) rather than the live state that the server's class tracks.
 */
public abstract class Entity
{
    /** Whether the entity is in a world (1.21.6-1.21.8, 1.21.10). */
    public boolean valid;

    /** Whether the entity is on the ground (1.21.6-1.21.8). */
    public boolean bb_2;

    /** The yaw of the previous tick (1.21.6-1.21.8). */
    public float aa;

    /** Whether the entity is on the ground (1.21.10). */
    public boolean bc;

    /** The entity id (1.21.6-1.21.8). */
    public int ar()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.21.6-1.21.8). */
    public DataWatcher au()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.21.6-1.21.8). */
    public Vec3D dv()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.21.6-1.21.8, 1.21.10). */
    public void v(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.21.6-1.21.8, 1.21.10). */
    public void w(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.21.6-1.21.8, 1.21.10). */
    public void r(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.21.6-1.21.8, 1.21.10). */
    public void s(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.21.6-1.21.8, 1.21.10). */
    public void g(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.21.6-1.21.8, 1.21.10). */
    public void l(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.21.6-1.21.8). */
    public float dP()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.21.6-1.21.8). */
    public float dR()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.21.6-1.21.8). */
    public float cE()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.21.6-1.21.8, 1.21.10). */
    public void p(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.21.6-1.21.8). */
    public boolean cP()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.21.6-1.21.8). */
    public UUID cK()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.21.6-1.21.8). */
    public EntityTypes<?> ap()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.21.6-1.21.8). */
    public Vec3D dA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name (1.21.6-1.21.8). */
    public IChatBaseComponent Q_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.21.6-1.21.8). */
    public World y()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.21.6-1.21.8). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.21.6-1.21.8, 1.21.10). */
    public void a_(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.21.6-1.21.8, 1.21.10). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The Bukkit wrapper (1.21.6-1.21.8, 1.21.10). */
    public org.bukkit.entity.Entity getBukkitEntity()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The entity id (1.21.10). */
    public int az()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.21.10). */
    public DataWatcher aC()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.21.10). */
    public Vec3D dD()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.21.10). */
    public float dX()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.21.10). */
    public float dZ()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.21.10). */
    public float cN()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.21.10). */
    public boolean cY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.21.10). */
    public UUID cT()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.21.10). */
    public EntityTypes<?> ax()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.21.10). */
    public Vec3D dI()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name (1.21.10). */
    public IChatBaseComponent S_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.21.10). */
    public World A()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
