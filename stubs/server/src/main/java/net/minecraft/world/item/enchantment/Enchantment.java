// Stand-in for the Minecraft server (NMS, 1.20.4 names): an enchantment (its name).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.IChatBaseComponent;

public class Enchantment
{
    private final String descriptionId;

    public Enchantment(String descriptionId)
    {
        this.descriptionId = descriptionId;
    }

    /** The name with the level ("Sharpness II"). */
    public IChatBaseComponent d(int level)
    {
        // Always appends the level, unlike the server for single-level enchantments.
        return IChatBaseComponent.c(descriptionId).b(IChatBaseComponent.b(" "))
                .b(IChatBaseComponent.c("enchantment.level." + level));
    }
}
