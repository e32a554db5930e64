// Stand-in for the Minecraft server (NMS, 1.20.2 names; v1_20_R2): compile-only variant of net.minecraft.world.entity.Entity, whose members clash with the shared 1.20.4 stand-in; only the members those versions' adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

public abstract class Entity
{
    /** The entity id (1.20.2). */
    public int ah()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.20.2). */
    public void e(double x, double y, double z)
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
}
