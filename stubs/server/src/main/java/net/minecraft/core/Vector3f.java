// Stand-in for the Minecraft server (NMS, 1.20.4 names): a rotation (armor stand pose) in degrees per axis.
package net.minecraft.core;

public class Vector3f
{
    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float b()
    {
        return x;
    }

    public float c()
    {
        return y;
    }

    public float d()
    {
        return z;
    }

    @Override
    public String toString()
    {
        return "Vector3f[" + x + ", " + y + ", " + z + "]";
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The x rotation (1.17.1). */
    public float getX()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The y rotation (1.17.1). */
    public float getY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The z rotation (1.17.1). */
    public float getZ()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The x (1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public float a()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
