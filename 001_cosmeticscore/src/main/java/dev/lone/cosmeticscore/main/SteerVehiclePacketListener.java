/*
 * Forwards each incoming steer-vehicle packet from a player with cosmetics to
 * CosmeticsManager.handleSteerVehicle, except while that player is in the wardrobe. The packet
 * itself is never changed or cancelled.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;

class SteerVehiclePacketListener extends PacketAdapter
{
    final PlayerCosmeticListener listener;
    SteerVehiclePacketListener(PlayerCosmeticListener listener, AdapterParameteters params)
    {
        super(params);
        this.listener = listener;
    }

    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        if (event.isCancelled() || event.isPlayerTemporary()) return;
        Player player = event.getPlayer();

        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if(ecos == null) return;
        if (!ecos.isInWardrobe())
            CosmeticsManager.instance.handleSteerVehicle(player);
    }
}
