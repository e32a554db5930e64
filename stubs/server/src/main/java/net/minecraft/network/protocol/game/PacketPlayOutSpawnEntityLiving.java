// Stand-in for the Minecraft 1.17.1 server (NMS, v1_17_R1): compile-only, spawns a living entity; only the members
// that version's adapters use (the 1.20.4 server here has no such class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityLiving;

public class PacketPlayOutSpawnEntityLiving implements Packet<PacketListenerPlayOut>
{
    /** A spawn packet for the entity (1.17.1). */
    public PacketPlayOutSpawnEntityLiving(EntityLiving entity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
