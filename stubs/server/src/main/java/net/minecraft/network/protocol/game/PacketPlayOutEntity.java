// Stand-in for the Minecraft server (NMS, 1.20.4 names): entity movement packets; only the rotation one is used.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class PacketPlayOutEntity implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public byte yRot;
    public byte xRot;
    public boolean onGround;

    protected PacketPlayOutEntity(int entityId, byte yRot, byte xRot, boolean onGround)
    {
        this.entityId = entityId;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    /** Turns an entity (packed yaw and pitch). */
    public static class PacketPlayOutEntityLook extends PacketPlayOutEntity
    {
        public PacketPlayOutEntityLook(int entityId, byte yRot, byte xRot, boolean onGround)
        {
            super(entityId, yRot, xRot, onGround);
        }
    }
}
