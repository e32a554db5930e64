/*
 * Rewrites outgoing entity-equipment packets so that viewers see a holder's cosmetic hat in the
 * equipment slot. The entity id is read from the packet's first integer field and resolved to a
 * CosmeticHolder. Packets pass through unchanged for unknown entities and for holders with
 * suppressHelmetSync set, which WardrobeListener sets in creative mode.
 */
package dev.lone.cosmeticscore;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.nms.packet.Packets;

class EquipmentPacketListener extends PacketAdapter
{
    final WardrobeListener owner;

    EquipmentPacketListener(WardrobeListener owner, PacketAdapter.AdapterParameteters params)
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
        int entityID = packet.getIntegers().read(0);
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(entityID);
        if (holder == null)
            return;
        if (holder.suppressHelmetSync)
            return;
        if (holder.hasCosmeticHat())
        {
            CosmeticItem ci = holder.getCosmeticHat();
            Packets.getInstance().setEquipmentItem(packetEvent.getPacket(), ci.toItemStack());
        }
    }
}
