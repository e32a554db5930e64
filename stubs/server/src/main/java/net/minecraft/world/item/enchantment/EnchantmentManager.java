// Stand-in for the Minecraft server (NMS, 1.20.4 names): enchantment helpers.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentManager
{
    /** The extra attack damage of the item's enchantments against the group; the stand-in models none. */
    public static float a(ItemStack item, EnumMonsterType group)
    {
        return 0f;
    }

    /** The id of an enchantment entry. */
    public static MinecraftKey b(NBTTagCompound entry)
    {
        return new MinecraftKey(entry.getString("id"));
    }

    /** The level of an enchantment entry. */
    public static int a(NBTTagCompound entry)
    {
        return entry.h("lvl");
    }
}
