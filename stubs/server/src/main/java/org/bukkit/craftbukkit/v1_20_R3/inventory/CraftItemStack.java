// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack): converts Bukkit items to
// the server's items and back. The meta lives in the item tag: "display" with "Name" and "Lore" (text as JSON) and
// "color" (leather), "CustomPotionColor", "CustomModelData", "Enchantments" (compounds with "id" and "lvl") and
// "HideFlags" (bits: enchantments 1, attributes 2, potion effects 32, dye 64).
package org.bukkit.craftbukkit.v1_20_R3.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BasicLeatherArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

public final class CraftItemStack
{
    private CraftItemStack()
    {
    }

    /** A new server item for the Bukkit item (an empty air stack for null). */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item)
    {
        if (item == null)
            return new net.minecraft.world.item.ItemStack(CraftMagicNumbers.getItem(Material.AIR), 0);
        net.minecraft.world.item.ItemStack nms = new net.minecraft.world.item.ItemStack(CraftMagicNumbers.getItem(item.getType()), item.getAmount());
        if (item.hasItemMeta())
            writeMeta(item.getItemMeta(), nms);
        return nms;
    }

    /** A new Bukkit item for the server item (air for null). */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack nms)
    {
        if (nms == null)
            return new ItemStack(Material.AIR, 0);
        ItemStack item = new ItemStack(CraftMagicNumbers.getMaterial(nms.getItem()), nms.getCount());
        NBTTagCompound tag = nms.getTag();
        ItemMeta meta = item.getItemMeta();
        // Only the display name, lore, leather and potion colour, custom model data, enchantments
        // and hide flags come back; any other tag entry is dropped, whereas CraftBukkit's meta
        // keeps the tag entries it does not handle.
        if (tag != null && !tag.isEmpty() && meta != null)
        {
            readMeta(tag, meta);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Only the keys listed here are written, so a meta built here never carries attributes, damage
     * or other item data that CraftBukkit would write to the tag.
     */
    private static void writeMeta(ItemMeta meta, net.minecraft.world.item.ItemStack nms)
    {
        if (meta.hasDisplayName())
            nms.a("display").a("Name", NBTTagString.a(toJson(meta.getDisplayName())));
        if (meta.hasLore())
        {
            NBTTagList lore = new NBTTagList();
            for (String line : meta.getLore())
                lore.add(NBTTagString.a(toJson(line)));
            nms.a("display").a("Lore", lore);
        }
        if (meta instanceof LeatherArmorMeta leather && !leather.getColor().equals(BasicLeatherArmorMeta.DEFAULT_LEATHER_COLOR))
            nms.a("display").a("color", leather.getColor().asRGB());
        if (meta instanceof PotionMeta potion && potion.getColor() != null)
            nms.v().a("CustomPotionColor", potion.getColor().asRGB());
        if (meta.hasCustomModelData())
            nms.v().a("CustomModelData", meta.getCustomModelData());
        if (!meta.getEnchants().isEmpty())
        {
            NBTTagList enchantments = new NBTTagList();
            for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet())
            {
                NBTTagCompound entry = new NBTTagCompound();
                entry.a("id", NBTTagString.a(e.getKey().getKey().toString()));
                entry.a("lvl", e.getValue());
                enchantments.add(entry);
            }
            nms.v().a("Enchantments", enchantments);
        }
        int hideFlags = 0;
        for (ItemFlag flag : ItemFlag.values())
            if (meta.hasItemFlag(flag))
                hideFlags |= bit(flag);
        if (hideFlags != 0)
            nms.v().a("HideFlags", hideFlags);
    }

    private static void readMeta(NBTTagCompound tag, ItemMeta meta)
    {
        NBTTagCompound display = tag.p("display");
        if (display.b("Name", 8))
            meta.setDisplayName(toLegacy(display.getString("Name")));
        NBTTagList lore = display.c("Lore", 8);
        if (!lore.isEmpty())
        {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < lore.size(); i++)
                lines.add(toLegacy(lore.j(i)));
            meta.setLore(lines);
        }
        if (meta instanceof LeatherArmorMeta leather && display.b("color", 99))
            leather.setColor(Color.fromRGB(display.h("color") & 0xFFFFFF));
        if (meta instanceof PotionMeta potion && tag.b("CustomPotionColor", 99))
            potion.setColor(Color.fromRGB(tag.h("CustomPotionColor") & 0xFFFFFF));
        if (tag.b("CustomModelData", 99))
            meta.setCustomModelData(tag.h("CustomModelData"));
        NBTTagList enchantments = tag.c("Enchantments", 10);
        for (int i = 0; i < enchantments.size(); i++)
        {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(enchantments.a(i).getString("id")));
            if (enchantment != null)
                meta.addEnchant(enchantment, enchantments.a(i).h("lvl"), true);
        }
        int hideFlags = tag.h("HideFlags");
        for (ItemFlag flag : ItemFlag.values())
            if ((hideFlags & bit(flag)) != 0)
                meta.addItemFlags(flag);
    }

    private static int bit(ItemFlag flag)
    {
        return switch (flag)
        {
            case HIDE_ENCHANTS -> 1;
            case HIDE_ATTRIBUTES -> 2;
            case HIDE_POTION_EFFECTS -> 32;
            case HIDE_DYE -> 64;
        };
    }

    private static String toJson(String legacy)
    {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(legacy));
    }

    /** Legacy text with only the colours and formats the components set (no added white). */
    private static String toLegacy(String json)
    {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : ComponentSerializer.parse(json))
            appendLegacy(component, out);
        return out.toString();
    }

    private static void appendLegacy(BaseComponent component, StringBuilder out)
    {
        if (component.getColorRaw() != null)
            out.append(component.getColorRaw());
        if (Boolean.TRUE.equals(component.isObfuscatedRaw()))
            out.append(ChatColor.MAGIC);
        if (Boolean.TRUE.equals(component.isBoldRaw()))
            out.append(ChatColor.BOLD);
        if (Boolean.TRUE.equals(component.isStrikethroughRaw()))
            out.append(ChatColor.STRIKETHROUGH);
        if (Boolean.TRUE.equals(component.isUnderlinedRaw()))
            out.append(ChatColor.UNDERLINE);
        if (Boolean.TRUE.equals(component.isItalicRaw()))
            out.append(ChatColor.ITALIC);
        if (!(component instanceof TextComponent text))
        {
            out.append(component.toPlainText());
            return;
        }
        out.append(text.getText());
        if (component.getExtra() != null)
            for (BaseComponent extra : component.getExtra())
                appendLegacy(extra, out);
    }
}
