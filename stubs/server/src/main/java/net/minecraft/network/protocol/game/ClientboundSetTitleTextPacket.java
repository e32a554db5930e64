// Stand-in for the Minecraft server (NMS, 1.20.4 names): shows a title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<PacketListenerPlayOut>
{
    public IChatBaseComponent text;

    public ClientboundSetTitleTextPacket(IChatBaseComponent text)
    {
        this.text = text;
    }
}
