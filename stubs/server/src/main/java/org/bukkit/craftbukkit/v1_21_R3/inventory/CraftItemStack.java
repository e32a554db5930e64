// Stand-in for CraftBukkit v1_21_R3 (Minecraft 1.21.4; org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack): compile-only, for the v1_21_R3 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R3.inventory;

import net.minecraft.world.item.ItemStack;

public final class CraftItemStack
{
    private CraftItemStack()
    {
    }

    /** A server copy of a Bukkit item. */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item)
    {
        // Always throws, as does asBukkitCopy; CraftBukkit copies the item.
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A Bukkit copy of a server item. */
    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack item)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
