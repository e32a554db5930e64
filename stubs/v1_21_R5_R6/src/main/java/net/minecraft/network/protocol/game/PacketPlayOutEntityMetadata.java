// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata, whose names clash with the shared 1.20.4 stand-in;
// only the members those versions' adapters use.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut>
{
    /** Carries an entity's values (1.21.6-1.21.8, 1.21.10). */
    public PacketPlayOutEntityMetadata(int entityId, List<DataWatcher.c<?>> packedItems)
    {
        // This always throws, whereas the server's constructor builds the packet.
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
