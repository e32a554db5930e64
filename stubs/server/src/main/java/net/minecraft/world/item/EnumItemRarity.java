// Stand-in for the Minecraft server (NMS, 1.20.4 names): item rarity (the colour of the name).
package net.minecraft.world.item;

import net.minecraft.EnumChatFormat;

public enum EnumItemRarity
{
    /**
     * Only one rarity; the server has four.
     */
    a(EnumChatFormat.p);

    /** The name colour. */
    public final EnumChatFormat e;

    EnumItemRarity(EnumChatFormat color)
    {
        this.e = color;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The colour (1.20.6, 1.21.1). */
    public EnumChatFormat a()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
