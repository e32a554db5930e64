/*
 * Turns the "cosmetics" section of one CosmeticFile into Cosmetic objects. Each child key is read
 * in turn: type, display name, dye, balloon leash and self-hide pitches are parsed first, then the
 * type picks the concrete class. Any failure inside one entry is caught and logged, so a bad entry
 * never stops the rest. Only cosmetics that report isAvailable() reach the returned set.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.api.temporary.MissingDependencyException;

import java.util.HashSet;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;

public class CosmeticLoader
{
    /**
     * Returns an empty set when the file has no "cosmetics" section. Entries that are disabled,
     * have no type, have an unknown type or fail to build are skipped rather than raising an
     * error.
     */
    public static HashSet<Cosmetic> loadCosmetics(CosmeticFile cosmeticFile)
    {
        var set = new HashSet<Cosmetic>();
        ConfigurationSection cosmeticsSection = cosmeticFile.getSection("cosmetics");
        if(cosmeticsSection == null)
        {
            return set;
        }
        
        // getKeys(false) yields only direct children, so each key is one cosmetic id such as
        // "cosmetics.red_hat".
        for (String key : cosmeticsSection.getKeys(false))
        {
            ConfigurationSection cosmeticSection = cosmeticFile.getSection("cosmetics." + key);
            assert cosmeticSection != null;
            
            Log.info("Cosmetic key: " + key);
            
            // A missing "enabled" counts as true, so only an explicit false skips the entry.
            if (!cosmeticSection.getBoolean("enabled", true))
            {
                continue;
            }
            
            String type = cosmeticSection.getString("type");
            if (type == null)
            {
                logLoadError("No type specified for cosmetic '" + key + "'", cosmeticFile.getPath());
                continue;
            }
            // A null default makes an unrecognised type string come back as null, which is logged
            // and skipped below.
            CosmeticType2 cosmeticType = (CosmeticType2) EnumUtils.enumValueOrDefault(type, CosmeticType2.class, null);
            if (cosmeticType == null)
            {
                logLoadError("Unknown type '" + type + "' specified for cosmetic '" + key + "'", cosmeticFile.getPath());
                continue;
            }

            // Inventory display name
            String displayName = cosmeticSection.getString("display_name");
            // Font images are applied only to configured names; the white "Cosmetic" fallback is
            // used as is.
            if (displayName == null)
            {
                displayName = ChatColor.WHITE + "Cosmetic";
            }
            else
            {
                displayName = ItemsAdderProvider.applyFontImages(displayName);
            }
            
            boolean dyeEnabled = cosmeticSection.getBoolean("dye.enabled");
            String defColorStr = cosmeticSection.getString("dye.default");
            // "dye.default" must be a plain integer, for example 16711680. A string such as
            // "#FF0000" parses to null, so white is used and a warning is logged; a missing value
            // falls back to white with no warning.
            Integer defColorInt = IntArrays.parseIntOrNull(defColorStr);
            if (defColorInt == null)
            {
                defColorInt = Color.WHITE.asRGB();
                if (defColorStr != null)
                {
                    logLoadError("Invalid color '" + defColorStr + "' specified for cosmetic '" + key + "'. Only int numbers are accepted.", cosmeticFile.getPath());
                }
            }

            /*
             Balloon
             */
        boolean isBalloonLeashed = cosmeticSection.getBoolean("balloon.leash", true);

            /*
             Wardrobe
             */
            float selfHidePitchWalk = (float) cosmeticSection.getDouble("pitch_self_hide.walk", -999);
            // -999 marks an unset pitch, so an unset walk or run limit becomes -91. A configured
            // value of exactly -999 is treated the same way.
            if (selfHidePitchWalk == -999)
            {
                selfHidePitchWalk = -91f;
            }
            float selfHidePitchRun = (float) cosmeticSection.getDouble("pitch_self_hide.run", -999);
            if (selfHidePitchRun == -999)
            {
                selfHidePitchRun = -91f;
            }
            
            // Stays null when the type matches none of the cases below, and then nothing is added
            // for that key.
            Cosmetic cosmetic = null;
            try
            {
                /*
                 Model
                 */
                String modelNormal = cosmeticSection.getString("model.normal");
                if (modelNormal == null)
                {
                    // Thrown inside the try, so only this entry is logged and skipped.
                    throw new IllegalArgumentException("'normal' model not set.");
                }
                // The GUI model is optional: item types reuse the normal model, and entity types
                // fall back to "STONE" with a warning.
                String modelGui = cosmeticSection.getString("model.gui");

                switch (cosmeticType)
                {
                    case BODY_ITEM ->
                    {
                        if (modelGui == null)
                            modelGui = modelNormal;
                        String modelNormal2 = cosmeticSection.getString("model.normal_2");
                        String modelSelf = cosmeticSection.getString("model.self");
                        String modelSelf2 = cosmeticSection.getString("model.self_2");
                        cosmetic = new BodyCosmetic(cosmeticType, key, displayName,
                                modelNormal,
                                modelNormal2,
                                modelSelf,
                                modelSelf2,
                                modelGui
                        );
                    }
                    case HAT ->
                    {
                        if (modelGui == null)
                            modelGui = modelNormal;
                        cosmetic = new ItemCosmetic(cosmeticType, key, displayName, modelNormal, modelGui);
                    }
                    case BODY_ENTITY ->
                    {
                        // Both this case and BALLOON_ENTITY build only when Main.verbose is set.
                        // Otherwise the MissingDependencyException is caught below as a warning,
                        // and the entry is skipped.
                        if (Main.verbose)
                        {
                            if (modelGui == null)
                            {
                                logLoadError("Warning: '" + key + "' has no 'model.gui' set", cosmeticFile.getPath());
                                modelGui = "STONE";
                            }
                            cosmetic = new ItemsAdderEntityCosmetic(cosmeticType, key, displayName,
                                    modelNormal,
                                    modelGui
                            );
                        }
                        else
                            throw new MissingDependencyException("ItemsAdder not installed.");
                    }
                    case BALLOON_ENTITY ->
                    {
                        if (Main.verbose)
                        {
                            if (modelGui == null)
                            {
                                logLoadError("Warning: '" + key + "' has no 'model.gui' set", cosmeticFile.getPath());
                                modelGui = "STONE";
                            }
                            cosmetic = new ItemsAdderMobCosmetic(cosmeticType, key, displayName,
                                    modelNormal,
                                    modelGui,
                                    isBalloonLeashed
                            );
                        }
                        else
                            throw new MissingDependencyException("ItemsAdder not installed.");
                    }
                    case MEG_BALLOON_ENTITY ->
                    {
                        // Needs either Main.premiumValid or Main.addonPresent; otherwise the entry
                        // is skipped with a warning.
                        if (Main.premiumValid || Main.addonPresent)
                        {
                            if (modelGui == null)
                            {
                                logLoadError("Warning: '" + key + "' has no 'model.gui' set", cosmeticFile.getPath());
                                modelGui = "STONE";
                            }
                            cosmetic = new ModelEngineMobCosmetic(cosmeticType, key, displayName,
                                    modelNormal,
                                    modelGui,
                                    isBalloonLeashed
                            );
                        }
                        else
                        {
                            throw new MissingDependencyException("ModelEngine not installed.");
                        }
                    }
                }

                if (cosmetic != null)
                {
                    // Lore is set only when the key exists. Font images are applied when
                    // Main.verbose is set, and setLore then whitens uncolored lines.
                    if(cosmeticSection.contains("lore"))
                    {
                        List<String> lore = cosmeticSection.getStringList("lore");
            
                        if (Main.verbose)
                        {
                            ItemsAdderProvider.applyFontImagesTo(lore);
                        }
            
                        cosmetic.setLore(lore);
                    }
        
                    // These values were parsed before the try block, so a dye or pitch problem
                    // never prevents construction.
                    cosmetic.setDyeEnabled(dyeEnabled);
                    cosmetic.setColor(defColorInt);
                    cosmetic.setPitchSelfHide(selfHidePitchWalk, selfHidePitchRun);
                    
                    if(cosmetic.isAvailable())
                        set.add(cosmetic);
                }
            }
            catch (MissingDependencyException e)
            {
                // Missing dependencies are logged with just the exception message. Any other
                // Throwable, such as the constructor's unknown-GUI-item error, goes to Log.error
                // together with the exception.
                Log.warnWithContext("Failed to load cosmetic " + key + ". File: " + cosmeticFile.getName(), e.getMessage());
            }
            catch (Throwable e)
            {
                Log.error("Failed to load cosmetic " + key + ". File: " + cosmeticFile.getName(), e);
            }
        }
        return set;
    }
    
    /**
     * Messages are passed without a trailing period, so the output reads like "No type specified
     * for cosmetic 'x'. File: path".
     */
    private static void logLoadError(String msg, String filename)
    {
        Log.warn(msg + ". File: " + filename);
    }
    
    /**
     * Reads the wardrobe display order list from the same file as the cosmetics.
     */
    public static List<String> getCosmeticsOrder(CosmeticFile cosmeticFile)
    {
        return cosmeticFile.getStringList("wardrobe.cosmetics_order");
    }
}
