// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the area effect cloud).
package net.minecraft.server.v1_16_R3;

/**
 * The constructor and setters throw here; the server's cloud accepts them.
 */
public class EntityAreaEffectCloud extends Entity
{
    public EntityAreaEffectCloud(EntityTypes<? extends EntityAreaEffectCloud> type, World world)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setDuration(int duration)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setWaitTime(int waitTime)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setRadius(float radius)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setColor(int color)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
