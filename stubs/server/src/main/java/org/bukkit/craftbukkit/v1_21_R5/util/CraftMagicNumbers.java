// Stand-in for CraftBukkit v1_21_R5 (Minecraft 1.21.6-1.21.8; org.bukkit.craftbukkit.v1_21_R5.util.CraftMagicNumbers): compile-only, for the v1_21_R5 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R5.util;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import org.bukkit.Material;

public final class CraftMagicNumbers
{
    private CraftMagicNumbers()
    {
    }

    /**
     * Both getters always throw; CraftBukkit returns the mapped kind.
     */
    public static Block getBlock(Material material)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public static Item getItem(Material material)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
