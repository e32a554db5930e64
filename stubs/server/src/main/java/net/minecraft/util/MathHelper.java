// Stand-in for the Minecraft server (NMS, 1.20.4 names): maths helpers.
package net.minecraft.util;

public class MathHelper
{
    /** atan2(y, x) in radians. */
    public static double d(double y, double x)
    {
        // The server's atan2 uses a table, so results may differ slightly.
        return Math.atan2(y, x);
    }

    /** The angle in degrees wrapped to [-180, 180). */
    public static float g(float degrees)
    {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f)
        {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f)
        {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /** The angle in degrees wrapped to [0, 360). */
    public static float e(float degrees)
    {
        float wrapped = degrees % 360.0f;
        return wrapped < 0.0f ? wrapped + 360.0f : wrapped;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** Wraps an angle to -180..180 (1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public static float h(float degrees)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
