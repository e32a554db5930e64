// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's synced values (packed DataWatcher values).
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public List<DataWatcher.b<?>> packedItems;

    public PacketPlayOutEntityMetadata(int entityId, List<DataWatcher.b<?>> packedItems)
    {
        this.entityId = entityId;
        this.packedItems = packedItems;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The entity's synced values: all of them, or only the changed ones (1.17.1, 1.18.2, 1.19.2). */
    public PacketPlayOutEntityMetadata(int entityId, DataWatcher data, boolean all)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** As the three-argument form; the adapter passes a fourth flag (1.19.2). */
    public PacketPlayOutEntityMetadata(int entityId, DataWatcher data, boolean all, boolean unused)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
