// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the spawn packet for non-living entities).
package net.minecraft.server.v1_16_R3;

import java.util.UUID;

public class PacketPlayOutSpawnEntity implements Packet
{
    public PacketPlayOutSpawnEntity(Entity entity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public PacketPlayOutSpawnEntity(int entityId, UUID uuid, double x, double y, double z, float pitch, float yaw, EntityTypes<?> type, int data, Vec3D velocity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
