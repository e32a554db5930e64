// Stand-in for the Minecraft 1.21.3, 1.21.4, 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R2, v1_21_R3, v1_21_R5,
// v1_21_R6): compile-only, sets the item on the cursor; only the members those versions' adapters use (the 1.20.4
// server here has no such class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetCursorItemPacket implements Packet<PacketListenerPlayOut>
{
    /** The packet (1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public ClientboundSetCursorItemPacket(ItemStack item)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
