// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the spawn packet for living entities).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutSpawnEntityLiving implements Packet
{
    public PacketPlayOutSpawnEntityLiving(EntityLiving entity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
