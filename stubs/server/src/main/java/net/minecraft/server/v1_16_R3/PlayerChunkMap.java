// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a world's entity trackers).
package net.minecraft.server.v1_16_R3;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.Set;

/**
 * trackedEntities is null here; the server fills it.
 */
public class PlayerChunkMap
{
    /** The trackers by entity id. */
    public Int2ObjectMap<EntityTracker> trackedEntities;

    public static class EntityTracker
    {
        public Set<EntityPlayer> trackedPlayers;

        /** Sends the packet to the players that track the entity. */
        public void broadcast(Packet packet)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
