// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): a type, an amount and an optional ItemMeta.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BasicItemMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable
{
    private Material type;
    private int amount;
    /** Null until a meta is set; never a meta of the wrong kind for the type. */
    private BasicItemMeta meta;

    public ItemStack(Material type)
    {
        this(type, 1);
    }

    public ItemStack(Material type, int amount)
    {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public ItemStack(ItemStack stack)
    {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType()
    {
        return type;
    }

    /** Changes the type; a set meta is carried over to what the new type takes. */
    public void setType(Material type)
    {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null)
            meta = BasicItemMeta.convert(meta, type);
    }

    public int getAmount()
    {
        return amount;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public boolean hasItemMeta()
    {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (a fresh one when none is set); null for air. Changes need setItemMeta. */
    public ItemMeta getItemMeta()
    {
        return meta == null ? BasicItemMeta.forType(type) : meta.clone();
    }

    /** Stores a copy of the meta, converted to the kind the type takes; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta)
    {
        if (itemMeta == null)
        {
            meta = null;
            return true;
        }
        // A meta of another kind is converted and stored here. Bukkit instead returns false and
        // keeps the old meta when the meta does not apply to the type, such as potion meta on
        // stone.
        meta = BasicItemMeta.convert((BasicItemMeta) itemMeta, type);
        return meta != null;
    }

    public Map<Enchantment, Integer> getEnchantments()
    {
        return meta == null ? Collections.emptyMap() : Collections.unmodifiableMap(meta.getEnchants());
    }

    public int getEnchantmentLevel(Enchantment ench)
    {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Throws IllegalArgumentException when the enchantment does not go on this type or the level is out of range. */
    public void addEnchantment(Enchantment ench, int level)
    {
        if (ench == null)
            throw new IllegalArgumentException("Enchantment cannot be null");
        if (level < ench.getStartLevel() || level > ench.getMaxLevel())
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are " + ench.getStartLevel() + " to " + ench.getMaxLevel() + ")");
        if (!ench.canEnchantItem(this))
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        addUnsafeEnchantment(ench, level);
    }

    /** Adds the enchantment at any level, whether or not it goes on this type. */
    public void addUnsafeEnchantment(Enchantment ench, int level)
    {
        ItemMeta m = getItemMeta();
        if (m == null)
            return;
        m.addEnchant(ench, level, true);
        setItemMeta(m);
    }

    /** Returns the removed level, 0 when it was absent. */
    public int removeEnchantment(Enchantment ench)
    {
        int level = getEnchantmentLevel(ench);
        if (level > 0)
        {
            ItemMeta m = getItemMeta();
            m.removeEnchant(ench);
            setItemMeta(m);
        }
        return level;
    }

    /** Same type and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack)
    {
        if (stack == null)
            return false;
        if (stack == this)
            return true;
        return type == stack.type && (hasItemMeta() ? stack.hasItemMeta() && meta.equals(stack.meta) : !stack.hasItemMeta());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone()
    {
        try
        {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null)
                copy.meta = meta.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    @Override
    public String toString()
    {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
