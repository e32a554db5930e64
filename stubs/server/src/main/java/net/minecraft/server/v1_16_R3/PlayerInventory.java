// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a player's inventory).
package net.minecraft.server.v1_16_R3;

import java.util.List;

public class PlayerInventory
{
    /** The armor slots, feet first. */
    public List<ItemStack> armor;
    public EntityHuman player;
}
