// Stand-in for ModelEngine 3's bone renderer: the tint and enchantment glint of a renderer bone's item.
package com.ticxo.modelengine.model.bone;

import org.bukkit.Color;

public class BoneRenderer
{
    private Color color = Color.WHITE;
    private boolean enchant;

    public void setColor(Color color)
    {
        this.color = color;
    }

    public void setEnchant(boolean enchant)
    {
        this.enchant = enchant;
    }
}
