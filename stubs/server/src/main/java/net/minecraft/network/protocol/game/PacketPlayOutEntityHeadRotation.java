// Stand-in for the Minecraft server (NMS, 1.20.4 names): turns an entity's head (packed yaw).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityHeadRotation implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public byte yHeadRot;

    public PacketPlayOutEntityHeadRotation(Entity entity, byte yHeadRot)
    {
        this.entityId = entity.aj();
        this.yHeadRot = yHeadRot;
    }
}
