// Stand-in for the Minecraft server (NMS, 1.20.4 names): a packet; the stand-in packets keep their values in fields.
package net.minecraft.network.protocol;

public interface Packet<T>
{
}
