// Stand-in for the Minecraft server (NMS, 1.20.4 names): a player's connection as the trackers see it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public interface ServerPlayerConnection
{
    /** The player. */
    EntityPlayer p();

    /** Sends a packet. */
    void b(Packet<?> packet);

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Sends a packet (1.17.1). */
    default void sendPacket(Packet<?> packet)
    {
        // This throws here, unlike the 1.17.1 server, where this method sends the packet to the
        // player.
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The player (1.17.1). */
    default EntityPlayer d()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sends a packet (1.18.2, 1.20.1). */
    default void a(Packet<?> packet)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The player (1.18.2, 1.19.3). */
    default EntityPlayer e()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The player (1.19.2, 1.19.4, 1.20.1). */
    default EntityPlayer f()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The player (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    default EntityPlayer o()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
