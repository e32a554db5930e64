// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers): Bukkit materials to the
// server's item and block kinds, by the key "minecraft:" + the material name in lower case; the server's UnsafeValues.
package org.bukkit.craftbukkit.v1_20_R3.util;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;

public final class CraftMagicNumbers implements UnsafeValues
{
    public static final CraftMagicNumbers INSTANCE = new CraftMagicNumbers();

    private CraftMagicNumbers()
    {
    }

    /** Minecraft 1.20.4. */
    @Override
    public int getDataVersion()
    {
        return 3700;
    }

    public static Item getItem(Material material)
    {
        return Item.byKey(key(material));
    }

    public static Block getBlock(Material material)
    {
        return Block.byKey(key(material));
    }

    /** The material of an item kind (its key's path in upper case). */
    public static Material getMaterial(Item item)
    {
        // A path with no Material constant throws here; CraftBukkit returns AIR.
        return Material.valueOf(item.key.path().toUpperCase(Locale.ROOT));
    }

    private static String key(Material material)
    {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }
}
