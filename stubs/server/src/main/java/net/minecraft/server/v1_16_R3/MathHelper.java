// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (math helpers).
package net.minecraft.server.v1_16_R3;

public final class MathHelper
{
    /** atan2 of the two values. */
    public static double d(double y, double x)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** An angle wrapped into -180..180. */
    public static float g(float angle)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** An angle wrapped into 0..360. */
    public static float e(float angle)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /**
     * This throws here; the server's version returns the value limited to min..max.
     */
    public static int clamp(int value, int min, int max)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
