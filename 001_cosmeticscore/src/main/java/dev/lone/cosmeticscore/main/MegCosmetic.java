/*
 * Holds colour and visibility for a cosmetic drawn through a CosmeticBackend created in the
 * constructor, passing colour and enchantment changes to it straight away. Spawned state is read
 * from the backend, and despawn destroys and drops it after setting the active flag.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MegCosmetic extends EquippedCosmetic {
    public static final double SMALL_HEIGHT = 1.413;
    public static final double LARGE_HEIGHT = 1.975;

    /**
     * MegLeashCosmetic creates a new backend here after despawn has cleared it.
     */
    CosmeticBackend meg;
    final String entityName;

    private boolean visible;

    public MegCosmetic(
            EntityCosmetics entityCosmetics,
            ModelEngineEntityCosmetic cosmetic,
            String entityName) {
        super(entityCosmetics, cosmetic);
        this.entityName = entityName;

        // The backend is created right away, but despawn sets it to null after destroying it.
        meg = CosmeticBackend.createImplementation();
    }

    @Override
    public void setColor(int color) {
        // Stored before it is forwarded, so getColor answers without asking the backend.
        this.colorValue = color;

        meg.setColor2(Color.fromRGB(color));
    }

    @Override
    public int getColor() {
        return colorValue;
    }

    @Override
    public void setVisible(boolean visible) {
        // Kept locally because isVisible returns this field rather than asking the backend.
        this.visible = visible;

        meg.setEnchanted(visible);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void spawn() {
        linkWardrobe();
        if (!wardrobe.hasEntity()) return;

        if (!wardrobe.isSpecialized()) {
            throw new RuntimeException("Not implemented!");
        } else {
            throw new RuntimeException("Not implemented!");
        }
    }

    @Override
    public void tick() {
        if (active) return;

        if (wardrobe.isSpecialized() && data.getProfile() != null) {
            Location loc = wardrobe.getLocation();
            loc.setYaw(loc.getYaw() + (data.getProfile().mirrored ? -45 : 45));
        }
        throw new RuntimeException("Not implemented!");
    }

    @Override
    public void hideFrom(Player player) {
    }

    @Override
    public void showTo(Player player) {
    }

    @Override
    public void teleportTo(Location loc) {

    }

    @Override
    public boolean isSpawned() {
        // Null-checked because despawn clears meg once the model is destroyed.
        return meg != null && meg.isSpawned();
    }

    @Override
    public void despawn() {
        // From here on, active makes tick return at once.
        this.active = true;
        // meg is read without a null check, so a second despawn call after the model was destroyed
        // would fail.
        if (meg.isSpawned()) {
            meg.destroy();
            meg = null;
        }
    }
}
