// Stand-in for the Minecraft server (NMS, 1.20.4 names): removes players from the client's player list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<PacketListenerPlayOut>
{
    public List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds)
    {
        this.profileIds = profileIds;
    }
}
