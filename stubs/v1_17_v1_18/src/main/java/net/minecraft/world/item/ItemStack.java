// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.item.ItemStack, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.text.DecimalFormat;
import java.util.List;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Every method throws UnsupportedOperationException and the static field stays null, where the
 * server's ItemStack does the work and sets it.
 */
public class ItemStack
{
    /** Formats attribute amounts in tooltips (1.17.1, 1.18.2). */
    public static DecimalFormat c;

    /** Adds a line per enchantment (1.17.1, 1.18.2). */
    public static void a(List<IChatBaseComponent> lines, NBTTagList enchantments)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name shown when hovering (1.17.1). */
    public IChatBaseComponent getName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it has a custom name (1.17.1). */
    public boolean hasName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity (1.17.1). */
    public EnumItemRarity z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item kind (1.17.1). */
    public Item getItem()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it has a tag (1.17.1). */
    public boolean hasTag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The tag, or null (1.17.1). */
    public NBTTagCompound getTag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The enchantment list (1.17.1). */
    public NBTTagList getEnchantments()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The compound under the key in the tag, made when missing (1.17.1, 1.18.2). */
    public NBTTagCompound a(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Removes the key from the tag (1.17.1). */
    public void removeTag(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute modifiers for the slot (1.17.1, 1.18.2). */
    public Multimap<AttributeBase, AttributeModifier> a(EnumItemSlot slot)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The name shown when hovering (1.18.2). */
    public IChatBaseComponent w()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it has a custom name (1.18.2). */
    public boolean y()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity (1.18.2). */
    public EnumItemRarity A()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item kind (1.18.2). */
    public Item c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it has a tag (1.18.2). */
    public boolean s()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The tag, or null (1.18.2). */
    public NBTTagCompound t()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The enchantment list (1.18.2). */
    public NBTTagList v()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Removes the key from the tag (1.18.2). */
    public void c(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public enum HideFlags
    {
        a, b, c, f, g;

        /** The bit of the flag in "HideFlags". */
        public int a()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
