// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the relative entity move/look packets).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutEntity implements Packet
{
    public static class PacketPlayOutEntityLook extends PacketPlayOutEntity
    {
        public PacketPlayOutEntityLook(int entityId, byte yaw, byte pitch, boolean onGround)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
