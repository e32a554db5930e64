// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the entity metadata packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutEntityMetadata implements Packet
{
    public PacketPlayOutEntityMetadata(int entityId, DataWatcher dataWatcher, boolean all)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
