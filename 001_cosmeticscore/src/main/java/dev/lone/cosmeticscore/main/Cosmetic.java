/*
 * Base type for a cosmetic loaded from configuration. It holds the fixed identity fields plus an
 * inventory icon, and CosmeticLoader fills in the mutable dye, color and self-hide pitch fields
 * after construction.
 */
package dev.lone.cosmeticscore.main;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public abstract class Cosmetic implements CosmeticFactory
{
    public final CosmeticType2 type;
    public final String         key;
    public final String         displayName;
    public final ItemStack      guiItem;
    public       boolean        dyeEnabled;
    public       int            color;
    public       float          pitchSelfHideWalk, pitchSelfHideRun;
    
    /**
     * Looks up the icon by model name in ItemStackRegistry and writes the display name onto it. An
     * unknown model throws IllegalArgumentException, which CosmeticLoader catches and logs as a
     * failed entry.
     */
    public Cosmetic(CosmeticType2 _type, String _key, String _displayName, String modelGui)
    {
        type = _type;
        key = _key;
        displayName = _displayName;
        guiItem = ItemStackRegistry.getInstance().getItemStack(modelGui);
        if (guiItem == null)
            throw new IllegalArgumentException("Unknown gui item: " + modelGui);
        CosmeticNbt.setDisplayName(guiItem, _displayName);
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    /**
     * Changes the caller's list in place: every line that ComponentUtils does not report as
     * colored gets a white prefix. The result is then written to the icon's lore.
     */
    public void setLore(List<String> lore)
    {
        for(int i = 0; i < lore.size(); i++)
        {
            if(!ComponentUtils.isColored(lore.get(i)))
                lore.set(i, ChatColor.WHITE + lore.get(i));
        }
        CosmeticNbt.setLore(guiItem, lore);
    }
    
    public void setDyeEnabled(boolean dyeEnabled)
    {
        this.dyeEnabled = dyeEnabled;
    }
    
    public void setColor(int defColorInt)
    {
        this.color = defColorInt;
    }
    
    /**
     * Walk and run pitch limits are set together; CosmeticLoader passes -91 for any limit that is
     * not configured.
     */
    public void setPitchSelfHide(float pitchSelfHideWalk, Float pitchSelfHideRun)
    {
        this.pitchSelfHideWalk = pitchSelfHideWalk;
        this.pitchSelfHideRun = pitchSelfHideRun;
    }
    
}
