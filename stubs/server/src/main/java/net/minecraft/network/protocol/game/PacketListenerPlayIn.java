// Stand-in for the Minecraft server (NMS, 1.20.4 names): the server side of the play connection (what client packets are for).
package net.minecraft.network.protocol.game;

public interface PacketListenerPlayIn
{
}
