// Stand-in for the Minecraft server (NMS, 1.20.4 names): moves an entity to a position (packed yaw and pitch).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityTeleport implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public double x;
    public double y;
    public double z;
    public byte yRot;
    public byte xRot;
    public boolean onGround;

    public PacketPlayOutEntityTeleport(Entity entity)
    {
        this.entityId = entity.aj();
        this.x = entity.dk().c;
        this.y = entity.dk().d;
        this.z = entity.dk().e;
        this.yRot = (byte) Math.floor(entity.dC() * 256.0f / 360.0f);
        this.xRot = (byte) Math.floor(entity.dE() * 256.0f / 360.0f);
        this.onGround = false;
    }

    /** Reads a var-int id, x, y, z as doubles, yaw and pitch bytes, and the on-ground flag. */
    public PacketPlayOutEntityTeleport(PacketDataSerializer buffer)
    {
        this.entityId = buffer.readVarInt();
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        this.yRot = buffer.readByte();
        this.xRot = buffer.readByte();
        this.onGround = buffer.readBoolean();
    }
}
