// Stand-in for the Minecraft server (NMS, 1.20.4 names): moves an entity to a position (packed yaw and pitch).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;

import java.util.Set;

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
        // Always false in this stub; the real packet copies the entity's on-ground state.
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

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** Moves an entity (1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public PacketPlayOutEntityTeleport(int entityId, PositionMoveRotation change, Set<?> relatives, boolean onGround)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
