// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): the effect types the plug-in names.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public class PotionEffectType
{
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");

    private final NamespacedKey key;

    private PotionEffectType(String key)
    {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return "PotionEffectType[" + key + "]";
    }
}
