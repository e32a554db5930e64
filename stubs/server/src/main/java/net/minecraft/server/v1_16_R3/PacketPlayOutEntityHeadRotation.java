// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the head rotation packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutEntityHeadRotation implements Packet
{
    public PacketPlayOutEntityHeadRotation(Entity entity, byte headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
