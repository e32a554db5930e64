/*
 * Contract for an entity shown to chosen viewer players: viewer management, spawning and
 * despawning, world changes, positioning and updates, plus access to an underlying handle object.
 */
package dev.lone.cosmeticscore.nms;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public interface IClientEntity {
    void addViewer(Player to);
    void removeViewer(Player bukkit);
    void showTo(Player bukkit);
    void hideFrom(Player bukkit);
    void spawn();
    void despawn();
    void moveToWorld(World w);
    void update();
    void setPosition(double x, double y, double z);
    void teleport(Location loc);
    void respawnInWorld(World world);
    Object getHandle15();
}
