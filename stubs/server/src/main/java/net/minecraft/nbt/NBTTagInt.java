// Stand-in for the Minecraft server (NMS, 1.20.4 names): an int NBT tag (the numeric tag this stand-in uses).
package net.minecraft.nbt;

public record NBTTagInt(int value) implements NBTBase
{
    @Override
    public byte getTypeId()
    {
        return 3;
    }
}
