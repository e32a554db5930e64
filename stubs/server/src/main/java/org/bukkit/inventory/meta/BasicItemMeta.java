// Stand-in for the Bukkit API: the plain ItemMeta that ItemStack hands out (the host's own meta class).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class BasicItemMeta implements ItemMeta
{
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean hideTooltip;
    private NamespacedKey tooltipStyle;

    /** A fresh meta of the kind the type takes; null for air, which takes none. */
    public static BasicItemMeta forType(Material type)
    {
        // This stub knows only potion meta, leather armour meta and one plain meta for every other
        // type; the server hands out many more kinds, such as SkullMeta for player heads or
        // BookMeta for written books, so code that casts to those kinds fails here.
        switch (type)
        {
            case AIR, CAVE_AIR, VOID_AIR:
                return null;
            case POTION:
                return new BasicPotionMeta();
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, LEATHER_HORSE_ARMOR:
                return new BasicLeatherArmorMeta();
            default:
                return new BasicItemMeta();
        }
    }

    /** A copy of the meta as the kind the type takes (the common data carries over); null for air. */
    public static BasicItemMeta convert(BasicItemMeta meta, Material type)
    {
        BasicItemMeta fresh = forType(type);
        if (fresh == null)
            return null;
        if (fresh.getClass() == meta.getClass())
            return meta.clone();
        fresh.displayName = meta.displayName;
        fresh.lore = meta.lore == null ? null : new ArrayList<>(meta.lore);
        fresh.customModelData = meta.customModelData;
        fresh.enchants.putAll(meta.enchants);
        fresh.flags.addAll(meta.flags);
        fresh.hideTooltip = meta.hideTooltip;
        fresh.tooltipStyle = meta.tooltipStyle;
        return fresh;
    }

    /** True when nothing is set. */
    public boolean isEmpty()
    {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty() && !hideTooltip && tooltipStyle == null;
    }

    @Override
    public boolean hasDisplayName()
    {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public void setDisplayName(String name)
    {
        displayName = name;
    }

    @Override
    public boolean hasLore()
    {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore lines; null when there is none. */
    @Override
    public List<String> getLore()
    {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore)
    {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData()
    {
        return customModelData != null;
    }

    /** Throws IllegalStateException when none is set (check hasCustomModelData first). */
    @Override
    public int getCustomModelData()
    {
        if (customModelData == null)
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data)
    {
        customModelData = data;
    }

    @Override
    public int getEnchantLevel(Enchantment ench)
    {
        Integer level = enchants.get(ench);
        return level == null ? 0 : level;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants()
    {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction)
    {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel()))
            return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench)
    {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags)
    {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag)
    {
        return flags.contains(flag);
    }

    @Override
    public void setHideTooltip(boolean hideTooltip)
    {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public void setTooltipStyle(NamespacedKey tooltipStyle)
    {
        this.tooltipStyle = tooltipStyle;
    }

    @Override
    public BasicItemMeta clone()
    {
        try
        {
            BasicItemMeta copy = (BasicItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        BasicItemMeta m = (BasicItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && hideTooltip == m.hideTooltip && Objects.equals(tooltipStyle, m.tooltipStyle);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, hideTooltip, tooltipStyle);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", model=" + customModelData
                + ", enchants=" + enchants + ", flags=" + flags + (hideTooltip ? ", hide-tooltip" : "") + (tooltipStyle != null ? ", tooltip-style=" + tooltipStyle : "") + "}";
    }
}
