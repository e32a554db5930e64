// Stand-in for the Bukkit API: the PotionMeta that ItemStack hands out for potions (the host's own meta class).
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Color;

public class BasicPotionMeta extends BasicItemMeta implements PotionMeta
{
    /**
     * Holds only the colour; Bukkit's PotionMeta also keeps a base potion type and custom effects.
     */
    private Color color;

    @Override
    public Color getColor()
    {
        return color;
    }

    @Override
    public void setColor(Color color)
    {
        this.color = color;
    }

    @Override
    public boolean isEmpty()
    {
        return super.isEmpty() && color == null;
    }

    @Override
    public BasicPotionMeta clone()
    {
        return (BasicPotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && Objects.equals(color, ((BasicPotionMeta) o).color);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + Objects.hashCode(color);
    }

    @Override
    public String toString()
    {
        return super.toString() + "{color=" + color + "}";
    }
}
