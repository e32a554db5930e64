// Stand-in for the Minecraft 1.21.3 and 1.21.4 servers (NMS, v1_21_R2, v1_21_R3): compile-only variant of
// net.minecraft.world.phys.Vec3D, whose names clash with the shared 1.20.4 stand-in; only the members those versions'
// adapters use.
package net.minecraft.world.phys;

public class Vec3D
{
    /** The zero vector (1.21.3, 1.21.4). */
    public static final Vec3D c = new Vec3D(0, 0, 0);

    /** The x (1.21.3, 1.21.4). */
    public final double d;

    /** The y (1.21.3, 1.21.4). */
    public final double e;

    /** The z (1.21.3, 1.21.4). */
    public final double f;

    /** A vector (1.21.3, 1.21.4). */
    public Vec3D(double x, double y, double z)
    {
        this.d = x;
        this.e = y;
        this.f = z;
    }
}
