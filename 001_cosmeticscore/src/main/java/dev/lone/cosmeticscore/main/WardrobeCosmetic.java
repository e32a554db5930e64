/*
 * Holder for the wardrobe's actor entity that keeps a link back to its Wardrobe, so lookups by
 * entity reach the wardrobe and its viewing player.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

// an EntityCosmetic that wraps the player inside the wardrobe
public class WardrobeCosmetic extends EntityCosmetics
{
    Wardrobe wardrobe2;

    public WardrobeCosmetic(Entity player, Wardrobe wardrobe2) {
        super(player);
        this.wardrobe2 = wardrobe2;
    }

    public Player getWardrobePlayer()
    {
        return wardrobe2.getPlayer();
    }

    public Wardrobe getWardrobe2() {
        return wardrobe2;
    }
}
