// Stand-in for the Minecraft 1.20.6 and 1.21.1 servers (NMS, v1_20_R4, v1_21_R1): compile-only variant of
// net.minecraft.world.item.ItemStack, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.player.EntityHuman;

/**
 * Each method here throws UnsupportedOperationException rather than reading the stack's data as
 * the server's class does.
 */
public class ItemStack
{
    /** The tooltip lines (1.20.6, 1.21.1). */
    public List<IChatBaseComponent> a(Item.b context, EntityHuman player, TooltipFlag flag)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets a component (1.20.6, 1.21.1). */
    public <T> T b(DataComponentType<? super T> type, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A component's value (1.20.6, 1.21.1). */
    public <T> T a(DataComponentType<? extends T> type)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name shown (1.20.6). */
    public IChatBaseComponent x()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity (1.20.6). */
    public EnumItemRarity z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it is enchanted (1.20.6). */
    public boolean B()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name shown (1.21.1). */
    public IChatBaseComponent w()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity (1.21.1). */
    public EnumItemRarity y()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it is enchanted (1.21.1). */
    public boolean A()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
