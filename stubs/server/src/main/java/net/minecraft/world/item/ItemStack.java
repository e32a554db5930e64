// Stand-in for the Minecraft server (NMS, 1.20.4 names): an item stack (item, count, NBT tag).
package net.minecraft.world.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.text.DecimalFormat;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.EntityHuman;

public class ItemStack
{
    /** Formats attribute amounts in tooltips. */
    public static final DecimalFormat g = new DecimalFormat("#.##");
    public static final ItemStack EMPTY = new ItemStack(Item.byKey("minecraft:air"), 0);

    private final Item item;
    private final int count;
    private NBTTagCompound tag;

    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
    }

    public Item getItem()
    {
        return item;
    }

    public int getCount()
    {
        return count;
    }

    /** The tag, or null. */
    public NBTTagCompound getTag()
    {
        return tag;
    }

    public void setTag(NBTTagCompound tag)
    {
        this.tag = tag;
    }

    /** Whether it has a tag. */
    public boolean u()
    {
        return tag != null && !tag.isEmpty();
    }

    /** The tag, made when missing. */
    public NBTTagCompound v()
    {
        if (tag == null)
        {
            tag = new NBTTagCompound();
        }
        return tag;
    }

    /** The compound under the key in the tag, made when missing. */
    public NBTTagCompound a(String key)
    {
        if (v().d(key) != 10)
        {
            tag.a(key, new NBTTagCompound());
        }
        return tag.p(key);
    }

    /** Removes the key from the tag. */
    public void c(String key)
    {
        if (tag != null)
        {
            tag.remove(key);
        }
    }

    /** The enchantment list (compounds with "id" and "lvl"). */
    public NBTTagList x()
    {
        return tag == null ? new NBTTagList() : tag.c("Enchantments", 10);
    }

    /** The name shown when hovering: the item's translated name. */
    public IChatBaseComponent y()
    {
        // Ignores a custom name under display.Name, which the server shows instead.
        return IChatBaseComponent.c(item.a());
    }

    /** The rarity. */
    public EnumItemRarity C()
    {
        // Always the one rarity; the server's depends on the item and enchantments.
        return EnumItemRarity.a;
    }

    /** The attribute modifiers for the slot; the stand-in models no item defaults, so there are none. */
    public Multimap<AttributeBase, AttributeModifier> a(EnumItemSlot slot)
    {
        return LinkedHashMultimap.create();
    }

    @Override
    public String toString()
    {
        return count + " " + item + (u() ? " " + tag : "");
    }

    public enum HideFlags
    {
        /**
         * Only the first three flags (bits 1, 2, 4); the server has more.
         */
        a, b, c;

        /** The bit of the flag in "HideFlags". */
        public int a()
        {
            return 1 << ordinal();
        }
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Formats attribute amounts in tooltips (1.20.2). */
    public static DecimalFormat c;
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The tooltip lines (1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public List<IChatBaseComponent> a(Item.b context, EntityHuman player, TooltipFlag flag)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets a component (1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public <T> T b(DataComponentType<? super T> type, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A component's value (1.21.3, 1.21.4). */
    public <T> T a(DataComponentType<? extends T> type)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it is enchanted (1.21.3). */
    public boolean E()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it is enchanted (1.21.4). */
    public boolean F()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
