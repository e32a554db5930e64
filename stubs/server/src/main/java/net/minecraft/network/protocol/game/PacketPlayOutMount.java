// Stand-in for the Minecraft server (NMS, 1.20.4 names): sets a vehicle's passengers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutMount implements Packet<PacketListenerPlayOut>
{
    public int vehicle;
    public int[] passengers;

    /** Reads a var-int vehicle id, then a var-int count and that many var-int passenger ids. */
    public PacketPlayOutMount(PacketDataSerializer buffer)
    {
        this.vehicle = buffer.readVarInt();
        this.passengers = buffer.readVarIntArray();
    }
}
