// Stand-in for LoneLibs' NBT API (dev.lone.LoneLibs.nbt.nbtapi.NBTList): a list tag, held inside its compound.
package dev.lone.LoneLibs.nbt.nbtapi;

import java.util.ArrayList;

public class NBTList<T> extends ArrayList<T>
{
}
