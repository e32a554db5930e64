// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the slime).
package net.minecraft.server.v1_16_R3;

public class EntitySlime extends EntityLiving
{
    public EntitySlime(EntityTypes<? extends EntitySlime> type, World world)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setNoAI(boolean noAI)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
