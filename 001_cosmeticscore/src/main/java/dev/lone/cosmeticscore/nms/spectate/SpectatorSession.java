/*
 * Base type for per-version spectator camera sessions; the fields start fills in (player, prior
 * game mode, prior flight flag, anchor location) are what stop uses to restore the player.
 * getInstance builds an implementation through ReflectionUtils.create with implHolder and no
 * arguments.
 */
package dev.lone.cosmeticscore.nms.spectate;

import dev.lone.cosmeticscore.main.OptionalValue;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public abstract class SpectatorSession {
    static OptionalValue implHolder = OptionalValue.of(null);
    protected Player player;
    protected GameMode previousGameMode;
    protected Location location;
    protected boolean wasAllowFlight;

    public static SpectatorSession getInstance()
    {
        return (SpectatorSession) ReflectionUtils.create(SpectatorSession.class, implHolder, new Object[0]);
    }

    public abstract void start(Player player, Location position);

    /**
     * Maps a game mode to the float sent in a game-state-change packet, e.g. SPECTATOR gives 3.0f;
     * a null mode throws NullPointerException.
     */
    public static float gameModeToFloat(GameMode gameMode)
    {
        return switch(gameMode)
        {
            case ADVENTURE -> 2;
            case SPECTATOR -> 3;
            case CREATIVE -> 1;
            case SURVIVAL -> 0;
        };
    }

    public abstract void stop();

    public abstract Position getState();

    public abstract AbstractArmorStand getArmorStand();

    /**
     * Null until start assigns it.
     */
    public Location getLocation() {
        return location;
    }
}
