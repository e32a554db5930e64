/*
 * Defines a body cosmetic that resolves up to four item ids through the item registry when built
 * and, when equipped, builds an armor-stand cosmetic for the owner's holder. The constructor
 * throws IllegalArgumentException for any id that is given but not found. Omitted optional ids
 * fall back to other items instead of staying empty. createCosmetic needs the holder to exist
 * already, picks the self item by the client's protocol, spawns the stand and registers it with
 * the holder only if it spawned.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class BodyCosmetic extends Cosmetic {
    private final ItemStack bodyItem;
    private final ItemStack normalItem;
    private final ItemStack selfItem, selfItem2;

    /**
     * bodyItem is required; normalItem, selfItem and selfItem2 may be null, which means "fall
     * back" rather than "missing".
     */
    public BodyCosmetic(CosmeticType2 type, String key, String name, String bodyItem, String normalItem, String selfItem, String selfItem2, String permGui) {
        super(type, key, name, permGui);

        this.bodyItem = ItemStackRegistry.getInstance().getItemStack(bodyItem);
        if (this.bodyItem == null) {
            throw new IllegalArgumentException("Unknown item for body cosmetic: " + bodyItem);
        }

        if (normalItem != null) {
            this.normalItem = ItemStackRegistry.getInstance().getItemStack(normalItem);
            if (this.normalItem == null) {
                throw new IllegalArgumentException("Unknown normal_2 item for body cosmetic: " + normalItem);
            }
        } else {
            // With no separate normal item the body item is reused, so normalItem is never null
            // after construction.
            this.normalItem = this.bodyItem;
        }

        if (selfItem != null) {
            this.selfItem = ItemStackRegistry.getInstance().getItemStack(selfItem);
            if (this.selfItem == null) {
                throw new IllegalArgumentException("Unknown self item for body cosmetic: " + selfItem);
            }
        } else {
            // selfItem stays null when not given; if selfItem2 is also absent it inherits this
            // null through the fallback below.
            this.selfItem = null;
        }
        if (selfItem2 != null) {
            this.selfItem2 = ItemStackRegistry.getInstance().getItemStack(selfItem2);
            if (this.selfItem2 == null) {
                throw new IllegalArgumentException("Unknown self2 item for body cosmetic: " + selfItem2);
            }
        } else {
            // selfItem2 falls back to selfItem, so one self item serves both protocol ranges.
            this.selfItem2 = this.selfItem;
        }
    }

    @Override
    public ArmorStandCosmetic createCosmetic(Entity owner) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(owner);
        if (holder == null) {
            throw new RuntimeException("Holder is not initialized! " + owner);
        }

        // Clients at protocol 764 or newer, per ViaVersionHelper or its configured fallback, get
        // selfItem2; older ones get selfItem.
        ArmorStandCosmetic armorStandCosmetic = new ArmorStandCosmetic(holder, this, bodyItem, normalItem,
                ViaVersionHelper.isNewProtocol(holder.getPlayer()) ? selfItem2 : selfItem);

        armorStandCosmetic.spawn();

        // Returns null without adding it to the holder when the stand is not spawned after
        // spawn, so callers must handle null.
        if (!armorStandCosmetic.isSpawned()) {
            return null;
        }

        holder.addCosmetic(armorStandCosmetic);
        return armorStandCosmetic;
    }

    /**
     * Always true once constructed, because the constructor throws when bodyItem cannot be
     * resolved.
     */
    @Override
    public boolean isAvailable() {
        return bodyItem != null;
    }
}
