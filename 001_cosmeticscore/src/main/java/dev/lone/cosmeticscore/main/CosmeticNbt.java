/*
 * Static item helpers that read and write an ItemStack's custom model data, display name, lore,
 * color and glint, plus a 54-slot menu factory and material parsing. Name and lore edits go
 * through NBTItem: each wraps the stack, edits the display compound, and the change only reaches
 * the stack after saveMetaChanges. Text that is already a JSON component is normalized as it is,
 * while legacy text is first converted to a component, so both kinds are stored in the same form.
 */
package dev.lone.cosmeticscore.main;

import com.google.gson.JsonSyntaxException;

import dev.lone.LoneLibs.nbt.nbtapi.NBTCompound;
import dev.lone.LoneLibs.nbt.nbtapi.NBTItem;
import dev.lone.LoneLibs.nbt.nbtapi.NBTList;

import fr.mrmicky.fastinv.FastInv;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class CosmeticNbt
{

    /**
     * Writes the integer under the CustomModelData NBT key; saveMetaChanges pushes it back into
     * the stack's meta.
     */
    public static void setModelData(ItemStack stack, int modelData)
    {
        NBTItem nbti = new NBTItem(stack);
        nbti.setInteger("CustomModelData", modelData);
        nbti.saveMetaChanges();
    }

    public static int getModelData(ItemStack stack)
    {
        NBTItem nbti = new NBTItem(stack);
        return nbti.getInteger("CustomModelData");
    }

    /**
     * Only JsonSyntaxException is swallowed, leaving the name as it was; any other exception from
     * setDisplayName still reaches the caller.
     */
    public static void trySetDisplayName(ItemStack itemStack, String newName)
    {
        try
        {
            setDisplayName(itemStack, newName);
        }
        catch (JsonSyntaxException ex)
        {
            // invalid names are ignored
        }
    }

    public static void setDisplayName(ItemStack itemStack, String newName)
    {
        // A null stack is a no-op rather than an error.
        if (itemStack == null)
        {
            return;
        }
        NBTItem nbti = new NBTItem(itemStack);
        NBTCompound display = nbti.getOrCreateCompound("display");
        //copy all color codes directly from the string typed by the user.

        if (ComponentUtils.isJsonComponent(newName))
        {
            display.setString("Name", ComponentUtils.normalizeComponent(ComponentUtils.normalizeComponent(newName)));
        }
        else
        {
            // Plain text gets a white color code in front, so the name starts white unless the
            // text sets its own colors.
            display.setString("Name", ComponentUtils.normalizeComponent(ComponentUtils.legacyToComponent(ChatColor.WHITE + newName)));
        }
        nbti.saveMetaChanges();
    }

    public static void setItemColor(ItemStack itemStack, Color color)
    {
        if (itemStack == null)
        {
            return;
        }
        // Potions get the color and have their effect lines hidden; leather armor gets the color
        // with the dye line hidden; any other meta is left untouched.
        if (itemStack.getItemMeta() instanceof PotionMeta)
        {
            PotionMeta meta = (PotionMeta) itemStack.getItemMeta();
            meta.setColor(color);
            meta.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
            itemStack.setItemMeta(meta);
        }
        else if (itemStack.getItemMeta() instanceof LeatherArmorMeta)
        {
            LeatherArmorMeta leatherArmorMeta = (LeatherArmorMeta) itemStack.getItemMeta();
            leatherArmorMeta.setColor(color);
            leatherArmorMeta.addItemFlags(ItemFlag.HIDE_DYE);
            itemStack.setItemMeta(leatherArmorMeta);
            return;
        }
    }

    /**
     * Returns the packed RGB int; 16777215 is returned for a null stack, a potion with no color,
     * or any item that is neither a potion nor leather armor.
     */
    public static int getItemColor(final ItemStack itemStack)
    {
        if (itemStack == null)
        {
            return 16777215;
        }
        if (itemStack.getItemMeta() instanceof PotionMeta)
        {
            final PotionMeta meta = (PotionMeta) itemStack.getItemMeta();
            final Color color = meta.getColor();
            if (color == null)
            {
                return 16777215;
            }
            return color.asRGB();
        }
        if (itemStack.getItemMeta() instanceof LeatherArmorMeta)
        {
            final LeatherArmorMeta leatherArmorMeta = (LeatherArmorMeta) itemStack.getItemMeta();
            return leatherArmorMeta.getColor().asRGB();
        }
        else
        {
            return 16777215;
        }
    }

    public static void setItemDyeEnabled(ItemStack stack, boolean hologram)
    {
        if (stack == null)
        {
            return;
        }
        // Glint comes from a level 1 Sharpness enchantment. addUnsafeEnchantment also accepts
        // items Sharpness cannot normally go on.
        if (hologram)
        {
            stack.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
        }
        else
        {
            stack.removeEnchantment(Enchantment.DAMAGE_ALL);
        }
    }

    /**
     * True when the stack carries any enchantment at all, at any level.
     */
    public static boolean hasEnchantments(ItemStack stack)
    {
        return stack.getEnchantments().size() > 0;
    }

    public static boolean hasEnchantment(ItemStack stack, Enchantment enchantment)
    {
        return stack.getEnchantmentLevel(enchantment) > 0;
    }

    public static FastInv createInventory()
    {
        // Six rows of nine slots, 54 in all, with an empty title.
        return new FastInv(6 * 9, "");
    }

    /**
     * Replaces the whole Lore list, converting each line like a display name but without the white
     * prefix. Every element must be a String, or the cast in the loop throws ClassCastException.
     */
    @SuppressWarnings({
            "rawtypes",
            "unchecked"
    })
    public static void setLore(ItemStack itemStack, List lore)
    {
        NBTItem nbti = new NBTItem(itemStack);
        NBTCompound display = nbti.getOrCreateCompound("display");

        // Create and set lore
        NBTList loreList = display.getStringList("Lore");
        // Clearing first means calling again with the same lines gives the same lore instead of
        // accumulating it.
        loreList.clear();
        for (String loreLine : (List<String>) lore)
        {
            if (ComponentUtils.isJsonComponent(loreLine))
            {
                loreList.add(ComponentUtils.normalizeComponent(ComponentUtils.normalizeComponent(loreLine)));
            }
            else
            {
                loreList.add(ComponentUtils.normalizeComponent(ComponentUtils.legacyToComponent(loreLine)));
            }
        }
        nbti.saveMetaChanges();
    }

    /**
     * Like setLore but keeps the current lines and adds each new one at the end, at index size(),
     * so calling it twice adds the lines twice.
     */
    @SuppressWarnings({
            "rawtypes",
            "unchecked"
    })
    public static void appendLore(ItemStack itemStack, List lore)
    {
        NBTItem nbti = new NBTItem(itemStack);
        NBTCompound display = nbti.getOrCreateCompound("display");

        // Create and set lore
        NBTList loreList = display.getStringList("Lore");
        for (String loreLine : (List<String>) lore)
        {
            if (ComponentUtils.isJsonComponent(loreLine))
            {
                loreList.add(loreList.size(), ComponentUtils.normalizeComponent(ComponentUtils.normalizeComponent(loreLine)));
            }
            else
            {
                loreList.add(loreList.size(), ComponentUtils.normalizeComponent(ComponentUtils.legacyToComponent(loreLine)));
            }
        }
        nbti.saveMetaChanges();
    }

    public static Material parseMaterial(String value)
    {
        try
        {
            // Matches the exact, case-sensitive enum constant name; a null or unknown value makes
            // valueOf throw, which is caught and turned into null.
            return Material.valueOf(value);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

}
