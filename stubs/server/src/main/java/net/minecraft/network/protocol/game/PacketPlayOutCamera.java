// Stand-in for the Minecraft server (NMS, 1.20.4 names): puts the client's camera on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutCamera implements Packet<PacketListenerPlayOut>
{
    public int cameraId;

    public PacketPlayOutCamera(Entity entity)
    {
        this.cameraId = entity.aj();
    }
}
