// Stand-in for the Minecraft 1.21.5 server (NMS, v1_21_R4): compile-only variant of
// net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata, whose names clash with the shared 1.20.4 stand-in;
// only the members that version's adapters use.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

/**
 * Construction always throws here, unlike the server's packet.
 */
public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut>
{
    /** Carries an entity's values (1.21.5). */
    public PacketPlayOutEntityMetadata(int entityId, List<DataWatcher.c<?>> packedItems)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
