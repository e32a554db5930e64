// Stand-in for the Minecraft 1.17.1, 1.18.2, 1.19.2, 1.19.3, 1.19.4 and 1.20.1 servers (NMS, v1_17_R1, v1_18_R2,
// v1_19_R1, v1_19_R2, v1_19_R3, v1_20_R1): compile-only, spawns a player entity; only the members those versions'
// adapters use (the 1.20.4 server here has no such class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.EntityHuman;

public class PacketPlayOutNamedEntitySpawn implements Packet<PacketListenerPlayOut>
{
    /** A spawn packet for the player (1.17.1, 1.18.2, 1.19.2, 1.19.3, 1.19.4, 1.20.1). */
    public PacketPlayOutNamedEntitySpawn(EntityHuman player)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
