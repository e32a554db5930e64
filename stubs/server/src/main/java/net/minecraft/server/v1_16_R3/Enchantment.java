// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an enchantment).
package net.minecraft.server.v1_16_R3;

public class Enchantment
{
    /** The enchantment name with its level. */
    public IChatBaseComponent d(int level)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
