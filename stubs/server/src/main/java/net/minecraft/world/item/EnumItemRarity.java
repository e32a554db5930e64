// Stand-in for the Minecraft server (NMS, 1.20.4 names): item rarity (the colour of the name).
package net.minecraft.world.item;

import net.minecraft.EnumChatFormat;

public enum EnumItemRarity
{
    a(EnumChatFormat.p);

    /** The name colour. */
    public final EnumChatFormat e;

    EnumItemRarity(EnumChatFormat color)
    {
        this.e = color;
    }
}
