// Stand-in for the Minecraft 1.20.6, 1.21.1, 1.21.3 and 1.21.4 servers (NMS, v1_20_R4, v1_21_R1, v1_21_R2, v1_21_R3):
// compile-only, the item component kinds; only the members those versions' adapters use (the 1.20.4 server here has
// no such class).
package net.minecraft.core.component;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Every field stays null here; on the real servers each holds its registered component type.
 */
public final class DataComponents
{
    /** The lore (1.20.6, 1.21.1). */
    public static DataComponentType<ItemLore> i;

    /** The item name (1.20.6, 1.21.1). */
    public static DataComponentType<IChatBaseComponent> h;

    /** The enchantments (1.20.6, 1.21.1). */
    public static DataComponentType<ItemEnchantments> k;

    /** Hides the additional tooltip (1.20.6, 1.21.1). */
    public static DataComponentType<Unit> p;

    /** The glint override (1.20.6, 1.21.1). */
    public static DataComponentType<Boolean> t;

    /** Hides the tooltip (1.20.6, 1.21.1); hides the additional tooltip (1.21.3, 1.21.4). */
    public static DataComponentType<Unit> q;

    /** The lore (1.21.3, 1.21.4). */
    public static DataComponentType<ItemLore> j;

    /** The enchantments (1.21.3, 1.21.4). */
    public static DataComponentType<ItemEnchantments> l;

    /** The glint override (1.21.3, 1.21.4). */
    public static DataComponentType<Boolean> u;

    /** Hides the tooltip (1.21.3, 1.21.4). */
    public static DataComponentType<Unit> r;
}
