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
}
