/*
 * Variant of the ModelEngine cosmetic that spawns the blueprint as a leashed pet through
 * MegLeashCosmetic. Equipping goes ahead only when Main.premiumValid or Main.addonPresent is true;
 * both branches do the same work, and with neither set it throws after the holder check. As with
 * the ItemsAdder pet, the cosmetic joins the holder before it spawns.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class ModelEngineMobCosmetic extends ModelEngineEntityCosmetic {

    public boolean enabled;

    public ModelEngineMobCosmetic(CosmeticType2 type, String key, String name, String blueprintId, String permGui, boolean enabled) {
        super(type, key, name, blueprintId, permGui);
        this.enabled = enabled;
    }

    @Override
    public EquippedCosmetic createCosmetic(Entity entity) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(entity);
        if (holder == null) {
            throw new RuntimeException("Holder is not initialized! " + entity);
        }

        // premiumValid is checked first; addonPresent is only consulted when it is false.
        if(Main.premiumValid){
            if (entity instanceof LivingEntity) {
                MegLeashCosmetic megCosmetic = new MegLeashCosmetic(holder, this, blueprintId);
                // Registered with the holder before spawn, so the leash spread counts this pet too.
                holder.addCosmetic(megCosmetic);
                megCosmetic.spawn();
                return megCosmetic;
            } else {
                throw new RuntimeException("ERROR! Not a LivingEntity.");
            }
        } else if(Main.addonPresent){
            if (entity instanceof LivingEntity) {
                MegLeashCosmetic megCosmetic = new MegLeashCosmetic(holder, this, blueprintId);
                holder.addCosmetic(megCosmetic);
                megCosmetic.spawn();
                return megCosmetic;
            } else {
                throw new RuntimeException("ERROR! Not a LivingEntity.");
            }
        }
        // Reached only when neither flag is true; a non-living owner throws inside the branches
        // instead.
        throw new RuntimeException("No valid ModelEngine implementation found.");
    }
}
