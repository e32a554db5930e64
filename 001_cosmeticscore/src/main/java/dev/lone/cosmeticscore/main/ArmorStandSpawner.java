package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Language file with a fallback to the English one for missing keys.
 */
public class ArmorStandSpawner extends CosmeticFile
{

    /**
     * Stays null when lang is "en", so only the main file is consulted.
     */
    CosmeticFile fallback;

    public ArmorStandSpawner(Plugin plugin, String lang, boolean loadFromResources)
    {
        super(plugin, true, "lang/" + lang + ".yml", loadFromResources, true);
        loadFallback(lang);
    }

    private void loadFallback(String lang)
    {
        if (!lang.equals("en"))
        {
            fallback = new CosmeticFile(plugin, true, "lang/en.yml", true, true, false);
        }
    }

    /**
     * The selected language is checked first, then English. A key missing from both is logged and
     * null is returned.
     */
    public String getMessage(String path)
    {
        if (contains(path))
        {
            return getRaw(path);
        }
        else
        {
            if (fallback != null)
            {
                if (fallback.contains(path))
                {
                    return fallback.getRaw(path);
                }
            }
        }
        logMissingKey(path);
        return null;
    }

    public String getPlayerMessage(String path, Player player)
    {
        String s = getMessage(path);
        // For a key missing from both files s is null, and null is returned as with getMessage.
        if (s == null)
        {
            return null;
        }
        s = s.replace("{player}", player.getName());
        return s;
    }

}
