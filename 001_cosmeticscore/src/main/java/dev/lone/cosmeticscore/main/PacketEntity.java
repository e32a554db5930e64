/*
 * Contract for an entity that exists only through packets. Callers show it to or hide it from
 * single players, spawn and move it, tick it, and notify it of world loads and unloads.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public interface PacketEntity
{
    void showTo(Player player);

    void hideFrom(Player player);

    void refresh(Player player);

    void spawn();

    void despawn();

    void onWorldLoad(World world);

    void tick();

    void moveTo(double newX, double newY, double newZ);

    void teleportTo(Location location);

    void onWorldUnload(World world);

    /**
     * The handle is typed as Object, so callers must cast it to the concrete type they expect.
     */
    Object getHandle();
}
