package dev.lone.cosmeticscore.main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One cosmetic worn by one holder: spawn() sends the cosmetic, despawn() removes it (active then
 * means removed), hideFrom(Player) hides it from that viewer and showTo(Player) shows it to that
 * viewer.
 */
public abstract class EquippedCosmetic
{
    protected EntityCosmetics wardrobe;
    protected Cosmetic definition;
    protected boolean active;
    /**
     * Starts from the definition's color, so recoloring one worn copy leaves the definition and
     * the other copies unchanged.
     */
    protected int colorValue;
    /**
     * Set only while the holder is a wardrobe mannequin.
     */
    protected WardrobeData data;

    public EquippedCosmetic(EntityCosmetics wardrobe, Cosmetic definition)
    {
        this.wardrobe = wardrobe;
        this.definition = definition;
        this.colorValue = definition.color;
    }

    public Cosmetic getDefinition()
    {
        return definition;
    }

    public void setActive(boolean active)
    {
        // Only stores the flag. Sending or removing packets is left to spawn and despawn.
        this.active = active;
    }

    /**
     * Holders that are not a WardrobeCosmetic leave data as it was.
     */
    protected void linkWardrobe()
    {
        if (wardrobe instanceof WardrobeCosmetic mannequin)
            data = new WardrobeData(mannequin);
    }

    public abstract void setColor(int color);

    public abstract int getColor();

    public abstract void setVisible(boolean visible);

    public abstract boolean isVisible();

    public abstract void spawn();

    public abstract void tick();

    public abstract void hideFrom(Player player);

    public abstract void showTo(Player player);

    public abstract void teleportTo(Location location);

    public abstract boolean isSpawned();

    public abstract void despawn();
}
