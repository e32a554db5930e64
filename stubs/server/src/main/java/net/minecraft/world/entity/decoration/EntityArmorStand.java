// Stand-in for the Minecraft server (NMS, 1.20.4 names): an armor stand (client flags, head pose).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntityArmorStand extends EntityLiving
{
    private static final int FLAG_MARKER = 0x10;
    public static final DataWatcherObject<Byte> DATA_CLIENT_FLAGS = new DataWatcherObject<>(15);
    /** The head pose. */
    public static final DataWatcherObject<Vector3f> bD = new DataWatcherObject<>(16);

    public EntityArmorStand(World level, double x, double y, double z)
    {
        super(EntityTypes.ARMOR_STAND, level);
        a_(x, y, z);
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        data.define(DATA_CLIENT_FLAGS, (byte) 0);
        data.define(bD, new Vector3f(0f, 0f, 0f));
    }

    /** Sets the marker flag. */
    public void u(boolean marker)
    {
        byte flags = entityData.b(DATA_CLIENT_FLAGS);
        entityData.b(DATA_CLIENT_FLAGS, (byte) (marker ? flags | FLAG_MARKER : flags & ~FLAG_MARKER));
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The head pose (1.17.1, 1.18.2, 1.19.2, 1.19.3). */
    public static DataWatcherObject<Vector3f> bH;

    /** The head pose (1.19.4). */
    public static DataWatcherObject<Vector3f> bC;

    /** Sets the marker flag (1.17.1). */
    public void setMarker(boolean marker)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the marker flag (1.18.2); sets the small flag (1.19.2, 1.19.3). */
    public void t(boolean marker)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The head pose (1.21.1). */
    public static DataWatcherObject<Vector3f> bI;

    /** The head pose (1.21.3). */
    public static DataWatcherObject<Vector3f> bK;

    /** The head pose (1.21.4). */
    public static DataWatcherObject<Vector3f> bJ;

    /** The head pose (1.21.5). */
    public static DataWatcherObject<Vector3f> bx;

    /** Sets the marker flag (1.21.1, 1.21.3, 1.21.4). */
    public void v(boolean marker)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
