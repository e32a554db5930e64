// Stand-in for the Bukkit API (org.bukkit.inventory.meta.PotionMeta): a potion's custom colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface PotionMeta extends ItemMeta
{
    /** Null when no custom colour is set. */
    Color getColor();

    void setColor(Color color);

    @Override
    PotionMeta clone();
}
