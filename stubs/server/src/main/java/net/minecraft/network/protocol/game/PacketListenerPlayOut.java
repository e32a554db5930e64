// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client side of the play protocol (the type of play packets).
package net.minecraft.network.protocol.game;

public interface PacketListenerPlayOut
{
}
