// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only, the item
// component kinds (the 1.20.4 server here has no such class; its names differ between versions); only the members
// those versions' adapters use.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Each field stays null here, whereas the server's class assigns every component kind when it
 * loads.
 */
public final class DataComponents
{
    /** The lore (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<ItemLore> j;

    /** What the tooltip shows (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<TooltipDisplay> q;

    /** The enchantments (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<ItemEnchantments> l;

    /** A component the tooltip hides (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<?> o;

    /** A component the tooltip hides (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<?> K;

    /** The glint override (1.21.6-1.21.8, 1.21.10). */
    public static DataComponentType<Boolean> t;
}
