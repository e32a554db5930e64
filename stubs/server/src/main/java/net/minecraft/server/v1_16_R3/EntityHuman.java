// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a player entity).
package net.minecraft.server.v1_16_R3;

import com.mojang.authlib.GameProfile;

public abstract class EntityHuman extends EntityLiving
{
    public PlayerInventory inventory;

    public GameProfile getProfile()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void updateAbilities()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
