// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): the enchantments the plug-in names.
package org.bukkit.enchantments;

import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class Enchantment
{
    /** Sharpness: swords and axes. */
    public static final Enchantment DAMAGE_ALL = new Enchantment("sharpness", 5,
            m -> m.name().endsWith("_SWORD") || m.name().endsWith("_AXE"));
    /** Riptide: tridents. */
    public static final Enchantment RIPTIDE = new Enchantment("riptide", 3, m -> m == Material.TRIDENT);
    /** Aqua Affinity: helmets. */
    public static final Enchantment WATER_WORKER = new Enchantment("aqua_affinity", 1, m -> m.name().endsWith("_HELMET"));

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<Material> target;

    private Enchantment(String key, int maxLevel, Predicate<Material> target)
    {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.target = target;
    }

    /** The enchantment of the key, or null (the server reads item tags with it). */
    public static Enchantment getByKey(NamespacedKey key)
    {
        // Knows only these three keys, so any other vanilla key gives null here, unlike Bukkit,
        // which knows every enchantment.
        for (Enchantment e : new Enchantment[] {DAMAGE_ALL, RIPTIDE, WATER_WORKER})
            if (e.key.equals(key))
                return e;
        return null;
    }

    public NamespacedKey getKey()
    {
        return key;
    }

    public int getStartLevel()
    {
        return 1;
    }

    public int getMaxLevel()
    {
        return maxLevel;
    }

    /** Whether this enchantment normally goes on the item's type. */
    public boolean canEnchantItem(ItemStack item)
    {
        return item != null && target.test(item.getType());
    }

    @Override
    public String toString()
    {
        return "Enchantment[" + key + "]";
    }
}
