// Stand-in for the Minecraft 1.17.1, 1.18.2 and 1.19.2 servers (NMS, v1_17_R1, v1_18_R2, v1_19_R1): compile-only,
// adds players to or removes them from the client's player list; only the members those versions' adapters use (the
// 1.20.4 server here has no such class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public class PacketPlayOutPlayerInfo implements Packet<PacketListenerPlayOut>
{
    /** A player-list packet for the players (1.17.1, 1.18.2, 1.19.2). */
    public PacketPlayOutPlayerInfo(EnumPlayerInfoAction action, EntityPlayer... players)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The actions: a adds the player, e removes it. */
    public enum EnumPlayerInfoAction
    {
        a,
        e
    }
}
