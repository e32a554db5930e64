package dev.lone.cosmeticscore.nms.protocol;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import org.bukkit.entity.Player;

/**
 * The set-slot packet from 1.17 on, where the container's state id comes between the window id
 * and the slot.
 */
public class ModernPacketWriter extends LegacyPacketWriter
{
    @Override
    protected void writeIds(PacketContainer packet, Player player)
    {
        packet.getIntegers().write(0, windowId);
        // The state id is read when each packet is built, so it matches the player's container at
        // that moment.
        packet.getIntegers().write(1, PacketHelper.getHandler().getStateId(player));
        packet.getIntegers().write(2, slot);
    }
}
