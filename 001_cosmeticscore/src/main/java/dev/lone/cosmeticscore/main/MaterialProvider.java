/*
 * Turns an id that names a Bukkit Material, with or without a "minecraft:" prefix, into a plain
 * one-item stack. It is the first provider ItemStackRegistry asks.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class MaterialProvider implements ItemStackProvider
{
    private static MaterialProvider instance;

    static MaterialProvider getInstance()
    {
        if (instance == null)
        {
            instance = new MaterialProvider();
        }
        return instance;
    }

    public static void init()
    {
        ItemStackRegistry.getInstance().register(getInstance());
    }

    @Override
    public ItemStack getItemStack(String itemId)
    {
        if (itemId == null)
        {
            return null;
        }

        if (itemId.startsWith("minecraft:"))
        {
            itemId = itemId.replace("minecraft:", "");
        }

        // Matching ignores case because the id is upper-cased. For example, "minecraft:diamond"
        // becomes "DIAMOND". Names that are not a Material give null.
        Material mat = (Material) EnumUtils.enumValueOrDefault(itemId.toUpperCase(), Material.class, null);
        if (mat != null)
        {
            return new ItemStack(mat);
        }
        return null;
    }
}
