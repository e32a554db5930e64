/*
 * Rewrites outgoing window-items packets for players with a CosmeticHolder. The whole packet is
 * dropped while EntityUtil reports the player hidden. In the player inventory (window 0), the
 * helmet entry becomes the cosmetic hat. In the wardrobe, entries 54 to 89 show
 * Config.placeholderItem. suppressHelmetSync leaves the packet unchanged.
 */
package dev.lone.cosmeticscore;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.nms.entity.EntityUtil;

import java.util.List;

import org.bukkit.inventory.ItemStack;

class WindowItemsListener extends PacketAdapter
{
    final WardrobeListener owner;

    WindowItemsListener(WardrobeListener owner, PacketAdapter.AdapterParameteters params)
    {
        super(params);
        this.owner = owner;
    }

    @Override
    public void onPacketSending(PacketEvent packetEvent)
    {
        if (packetEvent.isCancelled() || packetEvent.isPlayerTemporary())
            return;
        PacketContainer packet = packetEvent.getPacket();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(packetEvent.getPlayer());
		if (holder == null)
			return;
        if (holder.suppressHelmetSync)
            return;
        if (EntityUtil.isHidden(packetEvent.getPlayer()))
        {
            packetEvent.setCancelled(true);
            return;
        }
        //Inventory
        int windowId = packet.getIntegers().read(0);
        if (windowId == 0)
        {
            List<ItemStack> items = packet.getItemListModifier().read(0);
            // Index 5 of the player-inventory list is the helmet slot, the same slot
            // SetSlotListener targets.
            if (holder.hasCosmeticHat())
            {
                //Helmet slot
                items.set(5, holder.getCosmeticHat().toItemStack());
            }
            packet.getItemListModifier().write(0, items);
        }
        //Hide the player inventory slots while in the wardrobe
        if (holder.isInWardrobe())
        {
            List<ItemStack> items = packet.getItemListModifier().read(0);
            // The loop stops at the list end or before index 90. A 63-item list changes indices 54
            // to 62; a 100-item list changes 54 to 89.
            for (int i = 54; i < items.size(); i++)
            {
                if (i >= 90)
                    break;
                items.set(i, Config.placeholderItem);
            }
            packet.getItemListModifier().write(0, items);
        }
    }

}
