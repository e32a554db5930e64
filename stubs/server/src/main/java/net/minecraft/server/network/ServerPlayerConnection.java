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
}
