// Stand-in for the Minecraft server (NMS, 1.20.4 names): leashes an entity to another (holder 0 = none).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutAttachEntity implements Packet<PacketListenerPlayOut>
{
    public int attachedId;
    public int holderId;

    /** Reads the attached entity id, then the holder id (two ints). */
    public PacketPlayOutAttachEntity(PacketDataSerializer buffer)
    {
        this.attachedId = buffer.readInt();
        this.holderId = buffer.readInt();
    }
}
