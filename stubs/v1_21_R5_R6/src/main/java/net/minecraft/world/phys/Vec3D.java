// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.phys.Vec3D, whose names clash with the shared 1.20.4 stand-in; only the members those versions'
// adapters use.
package net.minecraft.world.phys;

public class Vec3D
{
    /** The zero vector (1.21.6-1.21.8, 1.21.10). */
    public static final Vec3D c = new Vec3D(0, 0, 0);

    /** The x (1.21.6-1.21.8). */
    public final double d;

    /** The y (1.21.6-1.21.8). */
    public final double e;

    /** The z (1.21.6-1.21.8). */
    public final double f;

    /** The x (1.21.10). */
    public final double g;

    /** The y (1.21.10). */
    public final double h;

    /** The z (1.21.10). */
    public final double i;

    /** A vector (1.21.6-1.21.8, 1.21.10). */
    public Vec3D(double x, double y, double z)
    {
        this.d = x;
        this.e = y;
        this.f = z;
        this.g = x;
        this.h = y;
        this.i = z;
    }
}
