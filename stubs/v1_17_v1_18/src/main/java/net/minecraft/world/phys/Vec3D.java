// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.phys.Vec3D, whose names clash with the shared 1.20.4 stand-in; only the members those versions'
// adapters use.
package net.minecraft.world.phys;

/**
 * These fields can be changed here; the server's are final.
 */
public class Vec3D
{
    /** X (1.17.1, 1.18.2). */
    public double b;

    /** Y (1.17.1, 1.18.2). */
    public double c;

    /** Z (1.17.1, 1.18.2). */
    public double d;
}
