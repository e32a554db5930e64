/*
 * Wraps an ItemsAdder CustomEntity as a cosmetic. spawn either converts the wardrobe's own living
 * entity or, for a specialized wardrobe, spawns a model only data's player sees, then applies the
 * stored colour to every bone. tick keeps the specialized model turned 45 degrees and raised above
 * the wardrobe, showTo and hideFrom add and remove viewers, and despawn destroys the entity and
 * clears it so isSpawned turns false.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.itemsadder.api.CustomEntity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class ItemsAdderCosmetic extends EquippedCosmetic {
    public static final double SMALL_HEIGHT = 1.413;
    public static final double LARGE_HEIGHT = 1.975;

    final String entityName;

    CustomEntity entity;

    public ItemsAdderCosmetic(
            EntityCosmetics entityCosmetics,
            ItemsAdderEntityCosmetic cosmetic,
            String entityName) {
        super(entityCosmetics, cosmetic);
        this.entityName = entityName;
    }

    @Override
    public void setColor(int color) {
        this.colorValue = color;
        // Before spawning, the colour is only stored; spawn applies it once the entity exists.
        if(entity == null) return;
        entity.setColorAllBones(color);
    }

    @Override
    public int getColor() {
        return colorValue;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void spawn() {
        linkWardrobe();
        // Without a wardrobe entity there is nothing to convert or follow, so the cosmetic stays
        // unspawned.
        if(!wardrobe.hasEntity()) return;

        if(!wardrobe.isSpecialized()) {
            entity = CustomEntity.convert(entityName, (LivingEntity) wardrobe.getEntity(), false, true, false, false);
        } else {
            assert data != null;
            entity = CustomEntity.spawn(entityName, wardrobe.getLocation(), List.of(data.getPlayer()), false, true, true, spawned -> {
            });
        }

        // Set color
        setColor(colorValue);
    }

    @Override
    public void tick() {
        if(active) return;

        // Example: a wardrobe yaw of 90 becomes 45 for a mirrored profile and 135 otherwise, and
        // the model is placed 1.2 above the wardrobe location.
        if(entity != null && wardrobe.isSpecialized() && data.getProfile() != null) {
            Location loc = wardrobe.getLocation();
            loc.setYaw(loc.getYaw() + (data.getProfile().mirrored ? -45 : 45));

            entity.teleport(loc.add(0, 1.2, 0));
        }
    }

    @Override
    public void hideFrom(Player player) {
        if(entity != null) {
            entity.removeViewer(player);
        }
    }

    @Override
    public void showTo(Player player) {
        if(entity != null) {
            entity.respawn(player);
        }
    }

    @Override
    public void teleportTo(Location loc) {

    }

    @Override
    public boolean isSpawned() {
        return entity != null;
    }

    @Override
    public void despawn() {
        // active is set even when no entity exists, so tick stops either way.
        this.active = true;
        if(entity == null) return;
        entity.destroy();
        entity = null;
    }
}
