// Stand-in for LoneLibs' NBT API (dev.lone.LoneLibs.nbt.nbtapi.NBTItem): the tag of an item, read from and written
// back (saveMetaChanges) to its Bukkit ItemMeta. The tags kept are those the meta holds: "CustomModelData" and
// "display" with "Name" and "Lore" (text as JSON, the meta's legacy text converted by bungeecord-chat); other tags
// are not kept.
package dev.lone.LoneLibs.nbt.nbtapi;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class NBTItem extends NBTCompound
{
    private final ItemStack item;

    public NBTItem(ItemStack item)
    {
        this.item = item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;
        if (meta.hasCustomModelData())
            setInteger("CustomModelData", meta.getCustomModelData());
        if (meta.hasDisplayName())
            getOrCreateCompound("display").setString("Name", toJson(meta.getDisplayName()));
        if (meta.hasLore())
        {
            List<String> lore = getOrCreateCompound("display").getStringList("Lore");
            for (String line : meta.getLore())
                lore.add(toJson(line));
        }
    }

    /** Writes the tags back into the item's meta. */
    public void saveMetaChanges()
    {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;
        Object modelData = tags.get("CustomModelData");
        meta.setCustomModelData(modelData instanceof Integer i ? i : null);
        String name = null;
        List<String> lore = null;
        if (tags.get("display") instanceof NBTCompound display)
        {
            if (display.tags.get("Name") instanceof String json)
                name = toLegacy(json);
            if (display.tags.get("Lore") instanceof NBTList<?> lines && !lines.isEmpty())
            {
                lore = new ArrayList<>();
                for (Object line : lines)
                    lore.add(toLegacy((String) line));
            }
        }
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    private static String toJson(String legacy)
    {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(legacy));
    }

    private static String toLegacy(String json)
    {
        return TextComponent.toLegacyText(ComponentSerializer.parse(json));
    }
}
