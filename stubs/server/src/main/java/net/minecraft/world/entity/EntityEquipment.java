// Stand-in for the Minecraft 1.21.5, 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R4, v1_21_R5, v1_21_R6):
// compile-only, the items an entity wears and holds, by slot; only the members those versions' adapters use (the
// 1.20.4 server here has no such class).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public class EntityEquipment
{
    /** The item in a slot (1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public ItemStack a(EnumItemSlot slot)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
