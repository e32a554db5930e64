/*
 * Variant of the ItemsAdder entity cosmetic that spawns the entity as a leashed pet through
 * ItemsAdderLeashCosmetic and carries an enabled flag. It reuses the parent's entity id and
 * availability check but overrides equipping so the pet joins the holder before it spawns.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class ItemsAdderMobCosmetic extends ItemsAdderEntityCosmetic {

    /**
     * Public and mutable; set from the constructor argument and not read anywhere in this class.
     */
    public boolean enabled;

    public ItemsAdderMobCosmetic(CosmeticType2 type, String key, String name, String entityNameSpaceId, String permGui, boolean enabled) {
        super(type, key, name, entityNameSpaceId, permGui);
        this.enabled = enabled;
    }

    @Override
    public EquippedCosmetic createCosmetic(Entity entity) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(entity);
        if (holder == null) {
            throw new RuntimeException("Holder is not initialized! " + entity);
        }

        if (entity instanceof LivingEntity) {
            ItemsAdderCosmetic mobCosmetic = new ItemsAdderLeashCosmetic(holder, this, entityId);
            // Added to the holder before spawn, so the leash spread counts this pet too.
            holder.addCosmetic(mobCosmetic);
            mobCosmetic.spawn();
            return mobCosmetic;
        } else {
            throw new RuntimeException("ERROR! Not a LivingEntity.");
        }
    }
}
