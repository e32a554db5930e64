/*
 * Rewrites outgoing full-window packets. Players PacketManager reports as hidden get the packet
 * cancelled. Otherwise, window 0 gets the hat at index 5, and in the wardrobe every index from 54
 * up to 89, bounded by the list size, becomes the blank item. With needsRefresh set, the packet is
 * left untouched.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.mount.PacketManager;

import java.util.List;

import org.bukkit.inventory.ItemStack;

class WindowItemsPacketListener extends PacketAdapter
{
    final PlayerCosmeticListener listener;

    WindowItemsPacketListener(PlayerCosmeticListener listener, AdapterParameteters params)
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
        if (ecos.needsRefresh) return;

        if (PacketManager.isHidden(event.getPlayer()))
        {
            event.setCancelled(true);
        } else
        {
            int windowId = packet.getIntegers().read(0);
            if (windowId == 0)
            {
                // Index 5 of the window-0 list is the helmet slot and must exist, or set throws.
                List<ItemStack> items = packet.getItemListModifier().read(0);
                if (ecos.hasHat())
                {
                    HeadCosmetic headC = ecos.getHat();
                    items.set(5, headC.getHeadItem());
                }
                // The list goes back through the modifier so the packet carries the edited items.
                packet.getItemListModifier().write(0, items);
            }

            if (ecos.isInWardrobe())
            {
                List<ItemStack> items = packet.getItemListModifier().read(0);
                // Example: a 46-item list skips the loop, while a 100-item list blanks indexes 54
                // through 89.
                for (int i = 54; i < items.size() && i < 90; i++)
                {
                    items.set(i, Settings.blankItem);
                }
                packet.getItemListModifier().write(0, items);
            }
        }
    }

}
