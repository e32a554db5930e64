// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.ViaAPI): each connected player's client protocol
// version, as the stand-in ViaVersion plug-in records it.
package com.viaversion.viaversion.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViaAPI
{
    private final Map<UUID, Integer> versions = new ConcurrentHashMap<>();

    ViaAPI()
    {
    }

    /** The player's protocol version, or -1 if none is known. */
    public int getPlayerVersion(UUID player)
    {
        return versions.getOrDefault(player, -1);
    }

    /** Called by the stand-in ViaVersion plug-in when a player connects. */
    public void setPlayerVersion(UUID player, int protocolVersion)
    {
        versions.put(player, protocolVersion);
    }
}
