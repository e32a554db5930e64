// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the open-window packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutOpenWindow implements Packet
{
    public PacketPlayOutOpenWindow(int windowId, Containers type, IChatBaseComponent title)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
