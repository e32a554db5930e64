// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client uses the item in a hand (right click at air).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.EnumHand;

public class PacketPlayInBlockPlace implements Packet<PacketListenerPlayIn>
{
    public EnumHand hand;
    public int sequence;

    public PacketPlayInBlockPlace(EnumHand hand, int sequence)
    {
        this.hand = hand;
        this.sequence = sequence;
    }
}
