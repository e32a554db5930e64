// Stand-in for the Minecraft 1.21.5 server (NMS, v1_21_R4): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members that
// version's adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.phys.Vec3D;

/**
 * Each method here throws; valid is a plain field that nothing here sets, while the server flips
 * it as the entity joins or leaves a world.
 */
public abstract class Entity
{
    /** Whether the entity is in a world (1.21.5). */
    public boolean valid;

    /** Whether the entity is on the ground (1.21.5). */
    public boolean aH;

    /** The yaw of the previous tick (1.21.5). */
    public float N;

    /** The entity id (1.21.5). */
    public int ao()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.21.5). */
    public DataWatcher ar()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.21.5). */
    public Vec3D dt()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.21.5). */
    public void w(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.21.5). */
    public void x(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.21.5). */
    public void r(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.21.5). */
    public void s(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.21.5). */
    public void f(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.21.5). */
    public void k(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.21.5). */
    public float dL()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.21.5). */
    public float dN()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.21.5). */
    public float cA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.21.5). */
    public void o(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.21.5). */
    public boolean cL()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.21.5). */
    public UUID cG()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.21.5). */
    public EntityTypes<?> an()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.21.5). */
    public Vec3D dy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name (1.21.5). */
    public IChatBaseComponent P_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.21.5). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.21.5). */
    public void a_(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.21.5). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
