// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventoryPlayer): a player's own
// inventory over the server's lists. Indexes: 0-8 hotbar, 9-35 main, 36-39 boots, leggings, chestplate, helmet,
// 40 off hand. A change is sent to the player's client as a set-slot packet of window 0; a change of the held item,
// armour or off hand also goes to the players that track the owner as an equipment packet.
package org.bukkit.craftbukkit.v1_20_R3.inventory;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.PlayerInventory;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryPlayer implements org.bukkit.inventory.PlayerInventory
{
    private final CraftPlayer owner;
    private final PlayerInventory inventory;

    public CraftInventoryPlayer(CraftPlayer owner)
    {
        this.owner = owner;
        this.inventory = owner.getHandle().fS();
    }

    @Override
    public int getSize()
    {
        return 41;
    }

    @Override
    public ItemStack getItem(int index)
    {
        net.minecraft.world.item.ItemStack item = list(index).get(offset(index));
        return isEmpty(item) ? null : CraftItemStack.asBukkitCopy(item);
    }

    @Override
    public void setItem(int index, ItemStack item)
    {
        net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
        list(index).set(offset(index), nms);
        if (owner.getHandle().c != null)
            owner.getHandle().c.b(new PacketPlayOutSetSlot(0, owner.getInventoryMenu().k(), rawSlot(index), nms));
        EnumItemSlot slot = index == inventory.selected ? EnumItemSlot.a : index == 40 ? EnumItemSlot.b
                : index >= 36 ? EnumItemSlot.values()[index - 34] : null;
        if (slot != null && owner.getHandle().dM() != null)
            owner.getHandle().dM().L().a.a(owner.getHandle(), new PacketPlayOutEntityEquipment(owner.getEntityId(), List.of(new Pair<>(slot, nms))));
    }

    @Override
    public CraftPlayer getHolder()
    {
        return owner;
    }

    /** Never null: an empty hand gives air. */
    @Override
    public ItemStack getItemInMainHand()
    {
        return CraftItemStack.asBukkitCopy(inventory.items.get(inventory.selected));
    }

    @Override
    public ItemStack getItemInOffHand()
    {
        return CraftItemStack.asBukkitCopy(inventory.offhand.get(0));
    }

    public ItemStack getHelmet()
    {
        return getItem(39);
    }

    @Override
    public void setHelmet(ItemStack helmet)
    {
        setItem(39, helmet);
    }

    public int getHeldItemSlot()
    {
        return inventory.selected;
    }

    /**
     * Unlike CraftBukkit, which rejects a slot outside 0-8 and sends the new slot to the client,
     * this stub only sets the field.
     */
    public void setHeldItemSlot(int slot)
    {
        inventory.selected = slot;
    }

    private List<net.minecraft.world.item.ItemStack> list(int index)
    {
        return index < 36 ? inventory.items : index < 40 ? inventory.armor : inventory.offhand;
    }

    private static int offset(int index)
    {
        return index < 36 ? index : index < 40 ? index - 36 : index - 40;
    }

    /** The slot in the player's inventory window (0 result, 1-4 crafting, 5-8 helmet to boots, 9-35 main, 36-44 hotbar, 45 off hand). */
    public static int rawSlot(int index)
    {
        return index < 9 ? index + 36 : index < 36 ? index : index < 40 ? 8 - (index - 36) : 45;
    }

    static boolean isEmpty(net.minecraft.world.item.ItemStack item)
    {
        return item == null || item.getCount() <= 0 || item.getItem() == CraftMagicNumbers.getItem(Material.AIR);
    }
}
