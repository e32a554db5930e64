/*
 * Puts the hat cosmetic into outgoing entity-equipment packets. The packet's first integer is the
 * entity id, and CosmeticsManager looks cosmetics up by that id, so any viewed entity that carries
 * cosmetics is handled, not only the receiving player. Nothing changes while needsRefresh is set
 * or when there is no hat; otherwise the packet and the hat's head item go to the packet handler's
 * sendItemPacket.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.nms.packet.PacketHelper;

class EquipmentPacketListener extends PacketAdapter
{
    final PlayerCosmeticListener listener;

    EquipmentPacketListener(PlayerCosmeticListener listener, AdapterParameteters params)
    {
        super(params);
        this.listener = listener;
    }

    @Override
    public void onPacketSending(PacketEvent event)
    {
        if (event.isCancelled() || event.isPlayerTemporary()) return;

        PacketContainer packet = event.getPacket();
        int entityId = packet.getIntegers().read(0);
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmeticById(entityId);
        if (ecos == null)return;

        if (ecos.needsRefresh) return;

        if (ecos.hasHat())
        {
            HeadCosmetic headC = ecos.getHat();
            PacketHelper.getHandler().sendItemPacket(packet, headC.getHeadItem());
        }
    }
}
