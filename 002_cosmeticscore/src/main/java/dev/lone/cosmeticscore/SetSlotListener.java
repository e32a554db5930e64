/*
 * Rewrites outgoing set-slot packets for players with a CosmeticHolder. In the player's own
 * inventory (window 0), the helmet slot keeps showing the cosmetic hat. A helmet-slot packet has
 * its item replaced; any other slot update is followed by an extra packet for slot 5. Creative
 * mode and suppressHelmetSync skip this, so the real helmet stays visible. In other windows, while
 * the player is in the wardrobe, slots 55 to 88 show Config.placeholderItem.
 */
package dev.lone.cosmeticscore;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.packet.Packets;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

class SetSlotListener extends PacketAdapter
{
    final WardrobeListener owner;

    SetSlotListener(WardrobeListener owner, PacketAdapter.AdapterParameteters params)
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
        // The slot is read from integer index 2 on 1.17_R1 and later and from index 1 before that;
        // index 0 is the window id in both layouts.
        int slot = packet.getIntegers().read(Nms.isAtLeast1_17_R1 ? 2 : 1);
        int windowId = packet.getIntegers().read(0);
        if (windowId == 0)
        {
            //Player Inventory
            if (holder.suppressHelmetSync)
            {
                return;
            }
            // Creative mode leaves the packet as is, which matches onPlayerGameModeChange
            // restoring the real helmet there.
            if (packetEvent.getPlayer().getGameMode() == GameMode.CREATIVE)
                return;
            CosmeticItem ci = holder.getCosmeticHat();
            if (ci != null)
            {
                ItemStack cached = ci.toItemStack();
                // A hat that yields no item stack leaves the packet untouched.
                if (cached == null)
                    return;
                if (Nms.isAtLeast1_17_R1)
                {
                    //Slot 5 is the helmet slot
                    if (slot == 5)
                    {
                        packet.getItemModifier().write(0, cached);
                    }
                    else
                    {
                        //Send the cosmetic helmet in a separate packet
                        PacketContainer jew = new PacketContainer(PacketType.Play.Server.SET_SLOT);
                        // The extra packet targets window 0, slot 5, and carries the player's
                        // entity id from Packets in the second integer field. Sending it with
                        // filters off (false) means this listener does not see it and rewrite it
                        // again.
                        jew.getIntegers().write(0, 0);
                        jew.getIntegers().write(1, Packets.getInstance().getEntityId(packetEvent.getPlayer()));
                        jew.getIntegers().write(2, 5);
                        jew.getItemModifier().write(0, cached);
                        ProtocolLibrary.getProtocolManager().sendServerPacket(packetEvent.getPlayer(), jew, false);
                    }
                }
                else
                {
                    // In the older layout the integers are window id then slot, so the extra
                    // packet below writes only two integer fields.
                    slot = packet.getIntegers().read(1);
                    if (slot == 5)
                    {
                        packet.getItemModifier().write(0, cached);
                    }
                    else
                    {
                        PacketContainer jew = new PacketContainer(PacketType.Play.Server.SET_SLOT);
                        jew.getIntegers().write(0, 0);
                        jew.getIntegers().write(1, 5);
                        jew.getItemModifier().write(0, cached);
                        ProtocolLibrary.getProtocolManager().sendServerPacket(packetEvent.getPlayer(), jew, false);
                    }
                }
            }
        }
        else
        {
            // Wardrobe
            if (holder.isInWardrobe() && Config.hideInventorySlots && slot > 54 && slot < 89)
            {
                // Bounds are exclusive, so only slots 55 through 88 get the placeholder and other
                // slots keep their items.
                packet.getItemModifier().write(0, Config.placeholderItem);
            }
        }
    }
}
