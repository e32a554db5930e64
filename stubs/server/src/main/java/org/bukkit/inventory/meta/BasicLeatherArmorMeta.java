// Stand-in for the Bukkit API: the LeatherArmorMeta that ItemStack hands out for leather armour (the host's own meta class).
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Color;

public class BasicLeatherArmorMeta extends BasicItemMeta implements LeatherArmorMeta
{
    /** The colour of undyed leather. */
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    private Color color = DEFAULT_LEATHER_COLOR;

    @Override
    public Color getColor()
    {
        return color;
    }

    @Override
    public void setColor(Color color)
    {
        this.color = color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    @Override
    public boolean isEmpty()
    {
        return super.isEmpty() && color.equals(DEFAULT_LEATHER_COLOR);
    }

    @Override
    public BasicLeatherArmorMeta clone()
    {
        return (BasicLeatherArmorMeta) super.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && Objects.equals(color, ((BasicLeatherArmorMeta) o).color);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + color.hashCode();
    }

    @Override
    public String toString()
    {
        return super.toString() + "{color=" + color + "}";
    }
}
