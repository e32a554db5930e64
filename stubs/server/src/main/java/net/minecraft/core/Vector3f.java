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
}
