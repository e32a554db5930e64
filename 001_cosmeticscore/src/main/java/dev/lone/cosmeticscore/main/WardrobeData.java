package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Player;

/**
 * What a cosmetic worn by a wardrobe mannequin needs from its wardrobe: the one player who sees
 * the mannequin, the mannequin's entity id, and which way the mannequin was last turned.
 */
public class WardrobeData
{
    /**
     * Keeps the mannequin itself, so each getter reads its current state.
     */
    private final WardrobeCosmetic mannequin;

    public WardrobeData(WardrobeCosmetic mannequin)
    {
        this.mannequin = mannequin;
    }

    public Player getPlayer()
    {
        return mannequin.getWardrobePlayer();
    }

    public int getEntityId()
    {
        return mannequin.getEntityId();
    }

    public Profile getProfile()
    {
        // A new Profile on every call, fixed to the turn direction at that moment.
        return new Profile(!mannequin.getWardrobe2().turningRight);
    }

    public static class Profile
    {
        /**
         * True while the mannequin's last turn was not to the right; a preview beside it is then
         * turned -45 degrees instead of 45, like the mannequin's own offset angle.
         */
        public final boolean mirrored;

        Profile(boolean mirrored)
        {
            this.mirrored = mirrored;
        }
    }
}
