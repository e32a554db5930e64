package dev.lone.cosmeticscore.main;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * An entity that exists only through packets (fake slime, packet armor stand, cloud chain).
 */
public interface CosmeticEntity
{
    void setWorld(World world);

    void moveToWorld(World world);

    void teleportTo(Location location);

    void setPosition(double x, double y, double z);

    void showTo(Player player);

    void hideFrom(Player player);

    void spawnInWorld();

    void destroy();

    void teleportInWorld();

    /**
     * Sends to one viewer only, unlike teleportInWorld, which takes no player.
     */
    void sendTeleportTo(Player player);

    /**
     * The return type is Object, so callers must know the implementation's class to use it.
     */
    Object getHandle();
}
