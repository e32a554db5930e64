// Stand-in for the Minecraft 1.20.6 and 1.21.1 servers (NMS, v1_20_R4, v1_21_R1): compile-only variant of
// net.minecraft.world.entity.Entity, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

/**
 * Each method here throws; valid is a plain field that nothing here sets, while the server flips
 * it as the entity joins or leaves a world.
 */
public abstract class Entity
{
    /** The yaw of the previous tick (1.20.6). */
    public float O;

    /** Whether the entity is in a world (1.20.6, 1.21.1). */
    public boolean valid;

    /** The entity id (1.20.6). */
    public int al()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.20.6). */
    public DataWatcher ap()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.20.6). */
    public Vec3D dn()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-gravity (1.20.6, 1.21.1). */
    public void f(boolean noGravity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the invisible flag (1.20.6, 1.21.1). */
    public void k(boolean invisible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.20.6). */
    public float dF()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.20.6). */
    public float dH()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.20.6). */
    public float cs()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The UUID (1.20.6, 1.21.1). */
    public UUID cz()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.20.6). */
    public EntityTypes<?> ak()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.20.6). */
    public Vec3D ds()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name (1.20.6). */
    public IChatBaseComponent O_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.20.6). */
    public void o(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the custom name shows (1.20.6, 1.21.1). */
    public boolean cE()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.20.6). */
    public World dP()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.20.6). */
    public void r(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.20.6). */
    public void s(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The size in the pose (1.20.6). */
    public EntitySize a(EntityPose pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the position (1.20.6, 1.21.1). */
    public void a_(double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the custom name (1.20.6, 1.21.1). */
    public void b(IChatBaseComponent name)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The Bukkit wrapper (1.20.6, 1.21.1). */
    public org.bukkit.entity.Entity getBukkitEntity()
    {
        // Throws here; the server's class creates the Bukkit wrapper and returns it.
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The entity id (1.21.1). */
    public int an()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The synced values (1.21.1). */
    public DataWatcher ar()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The position (1.21.1). */
    public Vec3D dm()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the yaw (1.21.1). */
    public void t(float yaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the pitch (1.21.1). */
    public void u(float pitch)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The yaw (1.21.1). */
    public float dE()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The pitch (1.21.1). */
    public float dG()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The head yaw (1.21.1). */
    public float ct()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets whether the custom name shows (1.21.1). */
    public void p(boolean visible)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type (1.21.1). */
    public EntityTypes<?> am()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The velocity (1.21.1). */
    public Vec3D dr()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name (1.21.1). */
    public IChatBaseComponent S_()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The world (1.21.1). */
    public World dO()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
