/*
 * Defines a cosmetic backed by an ItemsAdder custom entity. An unknown entity id does not fail
 * construction; it logs a warning and makes isAvailable return false. Equipping needs an existing
 * holder and a LivingEntity owner, and the spawned cosmetic is added to the holder without any
 * check that spawning succeeded.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.itemsadder.api.CustomEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class ItemsAdderEntityCosmetic extends Cosmetic {

    final String entityId;
    /**
     * Set once in the constructor from the ItemsAdder registry check; createCosmetic does not
     * consult it.
     */
    final boolean registered;

    public ItemsAdderEntityCosmetic(CosmeticType2 type, String key, String name, String entityId, String permGui) {
        super(type, key, name, permGui);
        this.entityId = entityId;
        if (!CustomEntity.isInRegistry(entityId)) {
            Log.warn("Unknown ItemsAdder entity: " + entityId);
            registered = false;
        } else {
            registered = true;
        }
    }

    @Override
    public EquippedCosmetic createCosmetic(Entity entity) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(entity);
        if (holder == null) {
            throw new RuntimeException("Holder is not initialized! " + entity);
        }

        if (entity instanceof LivingEntity) {
            ItemsAdderCosmetic megCosmetic = new ItemsAdderCosmetic(holder, this, entityId);
            megCosmetic.spawn();
            // Added even if spawn did not succeed, since there is no isSpawned check here.
            holder.addCosmetic(megCosmetic);
            return megCosmetic;
        } else {
            throw new RuntimeException("ERROR! Not a LivingEntity.");
        }
    }

    @Override
    public boolean isAvailable() {
        return registered;
    }
}
