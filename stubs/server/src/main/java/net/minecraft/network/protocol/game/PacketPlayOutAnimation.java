// Stand-in for the Minecraft server (NMS, 1.20.4 names): plays an entity animation (0 = main-arm swing).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutAnimation implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public int action;

    public PacketPlayOutAnimation(Entity entity, int action)
    {
        this.entityId = entity.aj();
        this.action = action;
    }
}
