// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

/**
 * Every method here throws UnsupportedOperationException, where the server's Entity does the work;
 * the fields keep Java's default values.
 */
public abstract class Entity
{
    /** The world (1.17.1). */
    public World t;

    /** The yaw of the previous tick (1.17.1). */
    public float x;

    /** Ticks lived (1.17.1). */
    public int R;

    /** Whether the entity is in a world (1.17.1, 1.18.2). */
    public boolean valid;

    /** The world (1.18.2). */
    public World s;

    /** The yaw of the previous tick (1.18.2). */
    public float w;

    /** Ticks lived (1.18.2). */
    public int S;

    /** The entity id (1.17.1). */
    public int getId()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.17.1). */
    public DataWatcher getDataWatcher()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.17.1). */
    public void setPosition(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.17.1). */
    public float getYRot()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.17.1). */
    public void setYRot(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.17.1). */
    public float getXRot()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.17.1). */
    public void setXRot(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.17.1). */
    public float getHeadRotation()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.17.1). */
    public void setHeadRotation(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.17.1). */
    public Vec3D getPositionVector()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.17.1). */
    public Vec3D getMot()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.17.1). */
    public UUID getUniqueID()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.17.1). */
    public EntityTypes<?> getEntityType()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name shown on scoreboards (1.17.1). */
    public IChatBaseComponent getScoreboardDisplayName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.17.1). */
    public void setCustomName(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.17.1). */
    public boolean getCustomNameVisible()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.17.1). */
    public void setCustomNameVisible(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.17.1). */
    public void setNoGravity(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.17.1). */
    public void setInvisible(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.17.1, 1.18.2). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.17.1, 1.18.2). */
    public void m(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The entity id (1.18.2). */
    public int ae()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.18.2). */
    public DataWatcher ai()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.18.2). */
    public void o(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.18.2). */
    public void p(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.18.2). */
    public void l(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.18.2). */
    public float dn()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.18.2). */
    public float ce()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.18.2). */
    public float do_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.18.2). */
    public Vec3D cV()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The custom name (1.18.2). */
    public IChatBaseComponent C_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.18.2). */
    public void a(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.18.2). */
    public boolean cr()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.18.2). */
    public UUID cm()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.18.2). */
    public EntityTypes<?> ad()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.18.2). */
    public Vec3D da()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.18.2). */
    public void e(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.18.2). */
    public void e(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.18.2). */
    public void j(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.18.2). */
    public void n(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
