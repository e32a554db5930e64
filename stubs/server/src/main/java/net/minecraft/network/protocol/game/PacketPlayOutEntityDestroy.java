// Stand-in for the Minecraft server (NMS, 1.20.4 names): removes entities from the client.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<PacketListenerPlayOut>
{
    public IntList entityIds;

    public PacketPlayOutEntityDestroy(int... entityIds)
    {
        this.entityIds = new IntArrayList(entityIds);
    }
}
