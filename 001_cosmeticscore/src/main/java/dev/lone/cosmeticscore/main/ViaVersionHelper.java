/*
 * Answers protocol-version questions about players, using the ViaVersion API when configure marked
 * it available and fixed fallback answers otherwise. The range checks cache each player's protocol
 * number in a concurrent map on first lookup, so forgetPlayer should be called when a player
 * leaves to drop the entry; getVersion bypasses the cache.
 */
package dev.lone.cosmeticscore.main;

import com.viaversion.viaversion.api.Via;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class ViaVersionHelper {

    /**
     * Keyed by Player object; a cached number is reused for that object until forgetPlayer removes
     * it.
     */
    private static final Map<Player, Integer> versionCache = new ConcurrentHashMap<>();
    private static boolean viaAvailable;
    private static boolean legacyFallback;
    private static boolean modernFallback;

    /**
     * Must run before the checks; until then viaAvailable is false, the legacy and modern checks
     * return false, and the 757 check uses the server's version.
     */
    public static void configure(boolean viaAvailable, boolean legacy, boolean modern) {
        ViaVersionHelper.viaAvailable = viaAvailable;
        ViaVersionHelper.legacyFallback = legacy;
        ViaVersionHelper.modernFallback = modern;
    }

    public static void forgetPlayer(Player player) {
        versionCache.remove(player);
    }

    public static int getVersion(Player player) {
        if (viaAvailable) {
            return Via.getAPI().getPlayerVersion(player.getUniqueId());
        }
        // -1 stands for unknown and is not cached.
        return -1;
    }

    public static boolean isLegacyRange(Player player) {
        if (viaAvailable) {
            Integer version = versionCache.get(player);
            if (version == null) {
                version = Via.getAPI().getPlayerVersion(player.getUniqueId());
                versionCache.put(player, version);
            }
            // Protocol numbers 721 through 754 inclusive count as the legacy range; for example
            // 754 is in and 755 is out.
            return version >= 721 && version <= 754;
        }
        return legacyFallback;
    }

    public static boolean isVersion764Plus(Player player) {
        if (viaAvailable) {
            Integer version = versionCache.get(player);
            if (version == null) {
                version = Via.getAPI().getPlayerVersion(player.getUniqueId());
                versionCache.put(player, version);
            }
            // Example: 763 gives false and 764 gives true.
            return version >= 764;
        }
        return modernFallback;
    }

    public static boolean isNewProtocol(Player player) {
        // Alias of isVersion764Plus; body cosmetics use it to choose their second self item.
        return isVersion764Plus(player);
    }

    public static boolean isVersion757Plus(Player player) {
        if (viaAvailable) {
            Integer version = versionCache.get(player);
            if (version == null) {
                version = Via.getAPI().getPlayerVersion(player.getUniqueId());
                versionCache.put(player, version);
            }
            return version >= 757;
        }
        // Without ViaVersion every client counts as the server's own version.
        return ReflectionUtils.atLeast1_18;
    }
}
