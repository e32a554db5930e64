/*
 * Passes incoming steer-vehicle packets to CosmeticManager.onVehicleSteer for players who have a
 * CosmeticHolder and are not in the wardrobe. Cancelled packets, temporary players and players
 * without a holder are ignored.
 */
package dev.lone.cosmeticscore;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;

class SteerVehicleListener extends PacketAdapter
{
    final WardrobeListener owner;

    SteerVehicleListener(WardrobeListener owner, PacketAdapter.AdapterParameteters params)
    {
        super(params);
        this.owner = owner;
    }

    @Override
    public void onPacketReceiving(PacketEvent packetEvent)
    {
        if (packetEvent.isCancelled() || packetEvent.isPlayerTemporary())
            return;
        Player p = packetEvent.getPlayer();
		CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(packetEvent.getPlayer());
		if (holder == null)
			return;
		if (!holder.isInWardrobe())
			CosmeticManager.INSTANCE.onVehicleSteer(p);
    }

}
