// Stand-in for the Minecraft server (NMS, 1.20.4 names): a string NBT tag.
package net.minecraft.nbt;

public record NBTTagString(String value) implements NBTBase
{
    public static NBTTagString a(String value)
    {
        return new NBTTagString(value);
    }

    @Override
    public byte getTypeId()
    {
        return 8;
    }
}
