// Stand-in for the Minecraft 1.19.4 server (NMS, v1_19_R3): compile-only variant of
// net.minecraft.world.item.ItemStack, whose names clash with the shared 1.20.4 stand-in; only the members that
// version's adapters use.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.text.DecimalFormat;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Methods here throw where the server class reads or changes the stack. c stays null here, while
 * the server sets it to a ready formatter.
 */
public class ItemStack
{
    /** Formats attribute amounts in tooltips (1.19.4). */
    public static DecimalFormat c;

    /** The name shown when hovering (1.19.4). */
    public IChatBaseComponent x()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity (1.19.4). */
    public EnumItemRarity B()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether it has a tag (1.19.4). */
    public boolean t()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The enchantment list (1.19.4). */
    public NBTTagList w()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The tag, made when missing (1.19.4). */
    public NBTTagCompound u()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The compound under the key in the tag, made when missing (1.19.4). */
    public NBTTagCompound a(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Removes the key from the tag (1.19.4). */
    public void c(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute modifiers for the slot (1.19.4). */
    public Multimap<AttributeBase, AttributeModifier> a(EnumItemSlot slot)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public enum HideFlags
    {
        a, b, c;

        /** The bit of the flag in "HideFlags". */
        public int a()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
