// Stand-in for the Minecraft server (NMS, 1.20.4 names): a world's entity trackers (which connections see which entity).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class PlayerChunkMap
{
    /** The trackers by entity id; the host adds one per entity in the world and fills its viewers. */
    public final Int2ObjectMap<EntityTracker> K = Int2ObjectMaps.synchronize(new Int2ObjectOpenHashMap<>());

    /** Sends the packet to the connections that track the entity (not to the entity itself). */
    public void a(Entity entity, Packet<?> packet)
    {
        EntityTracker tracker = K.get(entity.aj());
        if (tracker != null)
        {
            for (ServerPlayerConnection connection : tracker.f)
            {
                connection.b(packet);
            }
        }
    }

    public static class EntityTracker
    {
        public final Entity entity;
        /** The connections of the players that see the entity. */
        public final Set<ServerPlayerConnection> f = ConcurrentHashMap.newKeySet();

        public EntityTracker(Entity entity)
        {
            this.entity = entity;
        }
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The trackers by entity id (1.17.1). */
    public Int2ObjectMap<EntityTracker> G;

    /** The trackers by entity id (1.18.2). */
    public Int2ObjectMap<EntityTracker> J;

    /** The trackers by entity id (1.19.3, 1.19.4). */
    public Int2ObjectMap<EntityTracker> L;

    /** Sends the packet to the connections that track the entity (1.17.1). */
    public void broadcast(Entity entity, Packet<?> packet)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
