// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (enchantment helpers).
package net.minecraft.server.v1_16_R3;

public final class EnchantmentManager
{
    /** The extra damage of the item's enchantments against a creature type. */
    public static float a(ItemStack item, EnumMonsterType type)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
