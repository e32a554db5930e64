// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only, which
// components an item's tooltip shows; only the members those versions' adapters use (the 1.20.4 server here has no
// such class).
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;

public final class TooltipDisplay
{
    /** The tooltip that shows everything (1.21.6-1.21.8, 1.21.10). */
    public static TooltipDisplay c;

    /** A copy with a component hidden or shown (1.21.6-1.21.8, 1.21.10). */
    public TooltipDisplay a(DataComponentType<?> type, boolean hidden)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
