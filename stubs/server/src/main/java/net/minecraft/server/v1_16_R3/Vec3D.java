// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a position or velocity).
package net.minecraft.server.v1_16_R3;

public class Vec3D
{
    public double x;
    public double y;
    public double z;
}
