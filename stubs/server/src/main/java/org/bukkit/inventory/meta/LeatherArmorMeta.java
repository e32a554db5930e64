// Stand-in for the Bukkit API (org.bukkit.inventory.meta.LeatherArmorMeta): the dye colour of leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta
{
    /** The dye colour; the undyed leather colour when none is set. */
    Color getColor();

    /** Null resets to the undyed leather colour. */
    void setColor(Color color);

    @Override
    LeatherArmorMeta clone();
}
