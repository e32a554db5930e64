/*
 * Defines a cosmetic worn as a single item on the head, resolved from the item registry when
 * built. Equipping first removes the holder's current hat, then spawns a HeadCosmetic and
 * registers it only if it spawned, returning null otherwise.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class ItemCosmetic extends Cosmetic {
    private final ItemStack item;

    public ItemCosmetic(CosmeticType2 category, String key, String worldGuardRegion, String itemid, String permGui) {
        super(category, key, worldGuardRegion, permGui);

        item = ItemStackRegistry.getInstance().getItemStack(itemid);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item: " + itemid);
        }

        // The worldGuardRegion argument, also passed to the parent as the name, is applied as the
        // item's display name.
        CosmeticNbt.trySetDisplayName(item, worldGuardRegion);
    }

    @Override
    public EquippedCosmetic createCosmetic(Entity owner) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(owner);
        if (holder == null) {
            throw new RuntimeException("Holder is not initialized! " + owner);
        }

        // Only one head item at a time: the old hat is removed before the new one spawns, even if
        // the new one then fails to spawn.
        holder.removeCosmetic((EquippedCosmetic) holder.getHat());
        HeadCosmetic headCosmetic = new HeadCosmetic(holder, this, item);

        headCosmetic.spawn();

        if (!headCosmetic.isSpawned()) {
            return null;
        }

        holder.addCosmetic(headCosmetic);
        return headCosmetic;
    }

    @Override
    public boolean isAvailable() {
        return item != null;
    }
}
