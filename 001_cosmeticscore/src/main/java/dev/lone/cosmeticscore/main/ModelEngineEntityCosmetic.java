/*
 * Defines a cosmetic backed by a ModelEngine blueprint. The constructor asks a newly created
 * CosmeticBackend whether the blueprint exists; a missing one only logs a warning and makes
 * isAvailable return false. Equipping needs an existing holder and a LivingEntity owner, spawns a
 * MegCosmetic, then adds it to the holder without checking the spawn outcome.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class ModelEngineEntityCosmetic extends Cosmetic {

    final String blueprintId;
    final boolean registered;

    public ModelEngineEntityCosmetic(CosmeticType2 type, String key, String name, String blueprintId, String permGui) {
        super(type, key, name, permGui);
        this.blueprintId = blueprintId;
        // Each constructor call creates its own backend instance just for this lookup.
        CosmeticBackend implementation = CosmeticBackend.createImplementation();
        if (!implementation.hasBlueprint(blueprintId)) {
            Log.warn("Unknown ModelEngine blueprint: " + blueprintId);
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
            MegCosmetic megCosmetic = new MegCosmetic(holder, this, blueprintId);
            megCosmetic.spawn();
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
