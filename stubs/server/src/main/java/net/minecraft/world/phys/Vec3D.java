// Stand-in for the Minecraft server (NMS, 1.20.4 names): an immutable 3D vector (positions, velocities).
package net.minecraft.world.phys;

public class Vec3D
{
    public final double c;
    public final double d;
    public final double e;

    public Vec3D(double x, double y, double z)
    {
        this.c = x;
        this.d = y;
        this.e = z;
    }

    @Override
    public String toString()
    {
        return "(" + c + ", " + d + ", " + e + ")";
    }
}
