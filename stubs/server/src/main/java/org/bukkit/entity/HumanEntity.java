// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): a player-like entity with an inventory.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder
{
    @Override
    PlayerInventory getInventory();

    /** The open window; the player's own inventory (type CRAFTING) when none is open. */
    InventoryView getOpenInventory();

    /** Opens the inventory as a window over the player's own; returns that window. */
    InventoryView openInventory(Inventory inventory);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isHandRaised();
}
