/*
 * Contract for cosmetic definitions: report whether one is usable and equip it on an entity.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;

public interface CosmeticFactory {
    boolean isAvailable();

    EquippedCosmetic createCosmetic(Entity owner);
}
