// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): an entity with health, equipment and potion effects.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity
{
    Location getEyeLocation();

    EntityEquipment getEquipment();

    boolean isInvisible();

    boolean isSwimming();

    boolean isGliding();

    boolean isRiptiding();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);
}
