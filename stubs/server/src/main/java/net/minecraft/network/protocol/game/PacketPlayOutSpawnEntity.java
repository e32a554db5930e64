// Stand-in for the Minecraft server (NMS, 1.20.4 names): spawns an entity (players too).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3D;

public class PacketPlayOutSpawnEntity implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public UUID uuid;
    public EntityTypes<?> type;
    public double x;
    public double y;
    public double z;
    /** Velocity in 1/8000 blocks per tick. */
    public int xa;
    public int ya;
    public int za;
    public byte xRot;
    public byte yRot;
    public byte yHeadRot;
    public int data;

    public PacketPlayOutSpawnEntity(Entity entity)
    {
        this(entity.aj(), entity.cw(), entity.dk().c, entity.dk().d, entity.dk().e, entity.dE(), entity.dC(),
             entity.ai(), 0, entity.dp(), entity.cp());
    }

    public PacketPlayOutSpawnEntity(int entityId, UUID uuid, double x, double y, double z, float pitch, float yaw,
                                    EntityTypes<?> type, int data, Vec3D velocity, double headYaw)
    {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xa = (int) (Math.max(-3.9, Math.min(velocity.c, 3.9)) * 8000.0);
        this.ya = (int) (Math.max(-3.9, Math.min(velocity.d, 3.9)) * 8000.0);
        this.za = (int) (Math.max(-3.9, Math.min(velocity.e, 3.9)) * 8000.0);
        this.xRot = (byte) Math.floor(pitch * 256.0f / 360.0f);
        this.yRot = (byte) Math.floor(yaw * 256.0f / 360.0f);
        this.yHeadRot = (byte) Math.floor(headYaw * 256.0 / 360.0);
        this.data = data;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Spawns an entity (no head yaw) (1.17.1, 1.18.2). */
    public PacketPlayOutSpawnEntity(int entityId, UUID uuid, double x, double y, double z, float pitch, float yaw, EntityTypes<?> type, int data, Vec3D velocity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
