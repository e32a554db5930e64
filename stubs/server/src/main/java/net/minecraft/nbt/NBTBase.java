// Stand-in for the Minecraft server (NMS, 1.20.4 names): an NBT tag.
package net.minecraft.nbt;

public interface NBTBase
{
    /** The tag type id: 3 int, 8 string, 9 list, 10 compound. */
    byte getTypeId();
}
