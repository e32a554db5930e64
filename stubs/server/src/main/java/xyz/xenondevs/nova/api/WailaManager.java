// Stand-in for the Nova API (WAILA manager): whether each player sees the "what am I looking at" overlay (shown
// unless set otherwise), and whether the overlay is disabled for everyone.
package xyz.xenondevs.nova.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class WailaManager
{
    private final Map<UUID, Boolean> states = new ConcurrentHashMap<>();
    private volatile boolean completelyDisabled;

    WailaManager()
    {
    }

    public boolean getState(Player player)
    {
        return states.getOrDefault(player.getUniqueId(), true);
    }

    public void setState(Player player, boolean enabled)
    {
        states.put(player.getUniqueId(), enabled);
    }

    public boolean isCompletelyDisabled()
    {
        return completelyDisabled;
    }

    /** Set by the stand-in Nova plug-in (its configuration). */
    public void setCompletelyDisabled(boolean disabled)
    {
        this.completelyDisabled = disabled;
    }
}
