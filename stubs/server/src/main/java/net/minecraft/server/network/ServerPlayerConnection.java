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
}
