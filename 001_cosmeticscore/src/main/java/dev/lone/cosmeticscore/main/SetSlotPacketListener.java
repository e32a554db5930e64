/*
 * Rewrites outgoing single-slot packets so the player keeps seeing the hat cosmetic and, in the
 * wardrobe, blank items in part of other windows. For window 0, a packet aimed at slot 5 gets the
 * hat item, while any other slot passes through and triggers an extra slot-5 packet carrying the
 * hat. Skips happen when needsRefresh is set, in creative mode, or when there is no hat or head
 * item.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

class SetSlotPacketListener extends PacketAdapter
{
    final PlayerCosmeticListener listener;

    SetSlotPacketListener(PlayerCosmeticListener listener, AdapterParameteters params)
    {
        super(params);
        this.listener = listener;
    }


    @Override
    public void onPacketSending(PacketEvent event)
    {
        if (event.isCancelled() || event.isPlayerTemporary()) return;
        PacketContainer packet = event.getPacket();

        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if (ecos == null) return;

        // From 1.17 the integers are window id, state id, slot; before that, window id, slot. So
        // the slot index is 2 or 1.
        Integer slot = packet.getIntegers().read(ReflectionUtils.atLeast1_17? 2:1);
        int windowId = packet.getIntegers().read(0);

        if (windowId == 0)
        {
            if (ecos.needsRefresh) return;
            // In creative the client owns the real helmet, so it is shown unmodified.
            if (event.getPlayer().getGameMode() == GameMode.CREATIVE) return;

            HeadCosmetic headC = ecos.getHat();
            if (headC == null) return;
            ItemStack headCItem = headC.getHeadItem();
            if(headCItem == null) return;

            // Slot 5 is the helmet slot of the player inventory

            if (ReflectionUtils.atLeast1_17)
            {
                if (slot == 5)
                {
                    packet.getItemModifier().write(0, headCItem);
                } else
                {
                    // Resend the helmet slot so the client keeps showing the hat
                    int localSlot = 5;
                    PacketContainer setSlot = new PacketContainer(PacketType.Play.Server.SET_SLOT);
                    setSlot.getIntegers().write(0, 0); // Window ID
                    // Integer 1 is written with the player's next inventory state id.
                    setSlot.getIntegers().write(1, PacketHelper.getHandler().getStateId(event.getPlayer())); //State Id
                    setSlot.getIntegers().write(2, localSlot);
                    setSlot.getItemModifier().write(0, headCItem);
                    // Filters are off, so this extra packet skips the packet listeners, this one
                    // included, and does not start another round.
                    ProtocolLibrary.getProtocolManager().sendServerPacket(event.getPlayer(), setSlot, false);
                }
            } else
            {
                // Pre-1.17 slot field, the same value read into slot above.
                if ((Integer) packet.getIntegers().read(1) == 5)
                {
                    packet.getItemModifier().write(0, headCItem);
                } else
                {
                    // Resend the helmet slot so the client keeps showing the hat
                    PacketContainer setSlot = new PacketContainer(PacketType.Play.Server.SET_SLOT);
                    setSlot.getIntegers().write(0, 0); // Window ID
                    setSlot.getIntegers().write(1, 5); // Slot Id
                    setSlot.getItemModifier().write(0, headCItem);
                    ProtocolLibrary.getProtocolManager().sendServerPacket(event.getPlayer(), setSlot, false);
                }
            }
        } else
        {
            // Windows other than the player inventory are only touched in the wardrobe and with
            // hideWardrobeSlots on.
            if (!ecos.isInWardrobe()) return;
            // Hide the wardrobe slots
            if (!Settings.hideWardrobeSlots) return;
            // Only slots 55 through 88 are blanked; 54 and 89 keep their items.
            if (slot <= 54 || slot >= 89) return;
            packet.getItemModifier().write(0, Settings.blankItem);
        }

    }

}
