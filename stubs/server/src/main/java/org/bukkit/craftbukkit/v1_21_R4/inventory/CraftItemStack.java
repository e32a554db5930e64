// Stand-in for CraftBukkit v1_21_R4 (Minecraft 1.21.5; org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack): compile-only, for the v1_21_R4 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R4.inventory;

import net.minecraft.world.item.ItemStack;

public final class CraftItemStack
{
    private CraftItemStack()
    {
    }

    /** A server copy of a Bukkit item. */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item)
    {
        // Always throws; CraftBukkit copies the item.
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
