// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an NBT string).
package net.minecraft.server.v1_16_R3;

public class NBTTagString extends NBTBase
{
    public static NBTTagString a(String value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
