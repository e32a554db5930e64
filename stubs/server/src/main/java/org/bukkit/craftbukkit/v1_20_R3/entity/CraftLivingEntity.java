// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity): the Bukkit side of a
// living server entity (equipment, potion effects, movement states).
package org.bukkit.craftbukkit.v1_20_R3.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps a living entity's potion effects, equipment and movement flags in its own fields;
 * getEquipment stores and returns copies of items.
 */
public class CraftLivingEntity extends CraftEntity implements LivingEntity
{
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * These flags are plain fields that only the setters below change, unlike CraftBukkit, which
     * reads and sets them on the server entity.
     */
    private boolean swimming;
    private boolean gliding;
    private boolean riptiding;

    public CraftLivingEntity(CraftServer server, EntityLiving entity)
    {
        super(server, entity);
    }

    @Override
    public EntityLiving getHandle()
    {
        return (EntityLiving) entity;
    }

    @Override
    protected void moveTo(Location location)
    {
        super.moveTo(location);
        getHandle().n(location.getYaw());
        getHandle().o(location.getYaw());
    }

    @Override
    public Location getEyeLocation()
    {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    protected double getEyeHeight()
    {
        return entity.ai().size.height() * 0.85;
    }

    @Override
    public EntityEquipment getEquipment()
    {
        return new EntityEquipment()
        {
            @Override
            public ItemStack getItem(EquipmentSlot slot)
            {
                ItemStack item = equipment.get(slot);
                return item == null ? new ItemStack(Material.AIR) : item.clone();
            }

            @Override
            public void setItem(EquipmentSlot slot, ItemStack item)
            {
                equipment.put(slot, item == null ? null : item.clone());
            }
        };
    }

    @Override
    public boolean isInvisible()
    {
        return entity.isInvisible();
    }

    @Override
    public boolean isSwimming()
    {
        return swimming;
    }

    public void setSwimming(boolean swimming)
    {
        this.swimming = swimming;
    }

    @Override
    public boolean isGliding()
    {
        return gliding;
    }

    public void setGliding(boolean gliding)
    {
        this.gliding = gliding;
    }

    @Override
    public boolean isRiptiding()
    {
        return riptiding;
    }

    public void setRiptiding(boolean riptiding)
    {
        this.riptiding = riptiding;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect)
    {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type)
    {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type)
    {
        return effects.containsKey(type);
    }
}
