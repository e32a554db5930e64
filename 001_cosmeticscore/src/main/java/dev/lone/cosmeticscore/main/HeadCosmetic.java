/*
 * Shows a cosmetic head item on an entity by sending head-slot equipment packets to viewers in the
 * entity's world. Color and dye edits change a private clone of the item, then resend it through
 * teleportTo(null), which ignores its location. The wearer receives their real helmet merged with
 * the cosmetic's material, model data, name and color, while other viewers receive the clone as
 * is. despawn clears the hat and resends the entity's actual head slot.
 */
package dev.lone.cosmeticscore.main;

import java.util.List;

import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class HeadCosmetic extends EquippedCosmetic {
    ItemStack item;
    int color;
    boolean spawned;

    public HeadCosmetic(EntityCosmetics wardrobe, Cosmetic definition,ItemStack item)
    {
        super(wardrobe, definition);
        // Cloned so later NBT edits by setColor and setVisible change only this cosmetic's copy,
        // not the caller's stack.
        this.item = item.clone();
        color = CosmeticNbt.getModelData(item);
        // Applying the definition color also resends the item to current viewers.
        setColor(definition.color);
    }

    @Override
    public void setColor(int color)
    {
        // Color.fromRGB throws IllegalArgumentException if any of the top 8 bits are set, so only
        // values up to 0xFFFFFF work; 0xFF0000 gives pure red.
        CosmeticNbt.setItemColor(item, org.bukkit.Color.fromRGB(color));
        teleportTo(null);
    }

    @Override
    public int getColor()
    {
        return CosmeticNbt.getItemColor(item);
    }

    @Override
    public void setVisible(boolean visible)
    {
        CosmeticNbt.setItemDyeEnabled(item,visible);
        teleportTo(null);
    }

    @Override
    public boolean isVisible()
    {
        return CosmeticNbt.hasEnchantments(item);
    }

    @Override
    public void spawn()
    {
        linkWardrobe();
        // With no entity there is nothing to equip or send to, so spawning fails here.
        if (wardrobe.entity == null)
        {
            throw new RuntimeException("Entity null, wtf?");
        }
        // Packets go out before the hat is registered and spawned is set.
        teleportTo(null);
        wardrobe.setHat(this);
        spawned = true;
    }

    @Override
    public void tick()
    {
    }

    @Override
    public void hideFrom(Player showTo)
    {
    }

    /**
     * The wearer is sent getHeadItem, their real helmet merged with the cosmetic; every other
     * viewer is sent the plain cosmetic clone.
     */
    @Override
    public void showTo(Player hideFrom)
    {
        if (hideFrom == wardrobe.entity)// Important comparison
              PacketManager.getNmsHandler().sendEquipment(hideFrom, wardrobe.entity, getHeadItem(), EquipmentSlot.HEAD);
        else
              PacketManager.getNmsHandler().sendEquipment(hideFrom, wardrobe.entity, item, EquipmentSlot.HEAD);
    }

    @Override
    public void teleportTo(Location where)
    {
        // The location is ignored; each viewer in the entity's world is resent the head slot
        // through showTo.
        for (Player viewer : (List<Player>) wardrobe.getViewersInWorld())
        {
            showTo(viewer);
        }
    }

    @Override
    public boolean isSpawned()
    {
        return spawned;
    }

    @Override
    public void despawn()
    {
        // Clears the hat and resends the real head equipment to every viewer, undoing what spawn
        // sent.
        active = true;
        wardrobe.setHat(null);
        // The hat is cleared even when there is no entity; only the packet resend is skipped.
        if (wardrobe.entity == null)
        {
            return;
        }
        for (Player viewer : (List<Player>) wardrobe.getViewersInWorld())
        {
            // This overload sends the entity's real head slot, not the cosmetic item.
            PacketManager.getNmsHandler().sendEquipment(viewer, (LivingEntity) wardrobe.entity, EquipmentSlot.HEAD);
        }
    }


    /**
     * Returns the internal clone itself, so edits to it show up in later packets.
     */
    public ItemStack getItem2()
    {
        return item;
    }

    public ItemStack getHeadItem()
    {
        if (!wardrobe.isPlayer())
        {
            throw new RuntimeException("Not a player!");
        }

        ItemStack is = ((LivingEntity) wardrobe.entity).getEquipment().getItem(EquipmentSlot.HEAD);
        return applyCosmetic(is);
    }

    /**
     * Null or AIR input returns the internal cosmetic item itself, not a copy. Otherwise the
     * handler's copy of the input keeps its other data but takes the cosmetic's material, model
     * data, display name and color.
     */
    public ItemStack applyCosmetic(ItemStack in)
    {
        if (!wardrobe.isPlayer())
        {
            throw new RuntimeException("Not a player!");
        }
        if (in == null || in.getType() == Material.AIR)
        {
            return item;
        }

        ItemStack copy = in.clone();

        ItemStack result = PacketHelper.getHandler().copyItem(wardrobe.getPlayer(), copy);
        result.setType(item.getType()); // Use the cosmetic's own material.
        CosmeticNbt.setModelData(result, CosmeticNbt.getModelData(item));
        CosmeticNbt.setDisplayName(result, definition.displayName);
        CosmeticNbt.setItemColor(result, Color.fromRGB(CosmeticNbt.getItemColor(item)));

        if (wardrobe.isPlayer())
        {
            // The original input stack, not the merged result, is handed to the wardrobe.
            wardrobe.setItem(in);
        }
        return result;
    }
}
