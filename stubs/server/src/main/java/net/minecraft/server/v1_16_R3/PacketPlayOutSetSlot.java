// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the set-slot packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutSetSlot implements Packet
{
    public PacketPlayOutSetSlot(int windowId, int slot, ItemStack item)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
