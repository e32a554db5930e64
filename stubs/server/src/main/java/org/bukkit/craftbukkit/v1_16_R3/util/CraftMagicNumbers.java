// Stand-in for CraftBukkit v1_16_R3 (Minecraft 1.16.5; org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers): compile-only, for the v1_16_R3 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_16_R3.util;

import net.minecraft.server.v1_16_R3.Block;
import net.minecraft.server.v1_16_R3.Item;
import org.bukkit.Material;

public final class CraftMagicNumbers
{
    private CraftMagicNumbers()
    {
    }

    public static Block getBlock(Material material)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public static Item getItem(Material material)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
