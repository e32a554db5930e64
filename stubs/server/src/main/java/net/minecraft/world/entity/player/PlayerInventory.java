// Stand-in for the Minecraft server (NMS, 1.20.4 names): a player's inventory (36 slots, 4 armor slots, off hand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.item.ItemStack;

public class PlayerInventory
{
    /** The owner. */
    public final EntityHuman m;
    /** Hotbar (0-8) and main slots (9-35). */
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    /** Feet, legs, chest, head. */
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    /** The selected hotbar slot. */
    public int selected;

    public PlayerInventory(EntityHuman owner)
    {
        this.m = owner;
    }

    /** The armor item (0 feet ... 3 head). */
    public ItemStack e(int slot)
    {
        return armor.get(slot);
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The owner (1.17.1, 1.18.2, 1.19.2, 1.19.3). */
    public EntityHuman l;
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The owner (1.21.5). */
    public EntityHuman h;

    /** The worn and held items (1.21.5). */
    public EntityEquipment k;
    // End of compile-only names (newer servers).
}
