// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInHeldItemSlot implements Packet<PacketListenerPlayIn>
{
    public int slot;

    public PacketPlayInHeldItemSlot(int slot)
    {
        this.slot = slot;
    }
}
