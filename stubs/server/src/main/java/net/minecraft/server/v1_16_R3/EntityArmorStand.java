// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the armor stand).
package net.minecraft.server.v1_16_R3;

public class EntityArmorStand extends EntityLiving
{
    public Vector3f headPose;

    public EntityArmorStand(World world, double x, double y, double z)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setMarker(boolean marker)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setHeadPose(Vector3f pose)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
