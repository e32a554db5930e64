/*
 * Records each outgoing mount packet's passenger ids under its vehicle id (the packet's first
 * integer) in PacketManager.entityPassengers. Handles listed in ignoredPackets are skipped once.
 */
package dev.lone.cosmeticscore.nms.mount;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class PacketSendListener extends PacketAdapter
{
    final PacketManager manager;

    PacketSendListener(PacketManager manager, Plugin plugin, PacketType... type)
    {
        super(plugin, type);
        this.manager = manager;
    }

    public void onPacketSending(PacketEvent event)
    {
        if (PacketManager.ignoredPackets.contains(event.getPacket().getHandle()))
        {
            // Removed after one skip, so a later send of the same packet handle is recorded.
            PacketManager.ignoredPackets.remove(event.getPacket().getHandle());
            return;
        }

        int[] array = event.getPacket().getIntegerArrays().read(0);
        PacketManager.entityPassengers.put(event.getPacket().getIntegers().read(0), array);
    }
}
