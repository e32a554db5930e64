// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.entity.decoration.EntityArmorStand, whose names clash with the shared 1.20.4 stand-in; only the
// members those versions' adapters use.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.level.World;

/**
 * Both keys stay null and every member throws here, whereas the server assigns the keys and builds
 * real armor stands.
 */
public class EntityArmorStand extends EntityLiving
{
    /** The head pose (1.21.6-1.21.8). */
    public static DataWatcherObject<Vector3f> bT;

    /** The head pose (1.21.10). */
    public static DataWatcherObject<Vector3f> o;

    /** An armor stand at a position (1.21.6-1.21.8, 1.21.10). */
    public EntityArmorStand(World level, double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the marker flag (1.21.6-1.21.8, 1.21.10). */
    public void v(boolean marker)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
