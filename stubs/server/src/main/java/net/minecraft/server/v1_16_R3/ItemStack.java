// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a server item stack).
package net.minecraft.server.v1_16_R3;

import com.google.common.collect.Multimap;
import java.text.DecimalFormat;

public class ItemStack
{
    /** The number format of attribute values (left unset here). */
    public static DecimalFormat c;

    public IChatBaseComponent getName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The rarity. */
    public EnumItemRarity v()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public boolean hasTag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public NBTTagCompound getTag()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void removeTag(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public NBTTagList getEnchantments()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute modifiers for a slot. */
    public Multimap<AttributeBase, AttributeModifier> a(EnumItemSlot slot)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The named sub-compound, made if missing. */
    public NBTTagCompound a(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public enum HideFlags
    {
        ENCHANTMENTS,
        MODIFIERS,
        UNBREAKABLE;

        /** The bit mask. */
        public int a()
        {
            // This throws here; in the server each mask is 1 << ordinal, which gives 1, 2 and 4
            // for these three.
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
