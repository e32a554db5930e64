// Stand-in for the Minecraft server (NMS, 1.20.4 names): shows text in the action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetActionBarTextPacket implements Packet<PacketListenerPlayOut>
{
    public IChatBaseComponent text;

    public ClientboundSetActionBarTextPacket(IChatBaseComponent text)
    {
        this.text = text;
    }
}
