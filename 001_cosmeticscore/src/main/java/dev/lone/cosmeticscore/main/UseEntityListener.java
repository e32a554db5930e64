/*
 * Blocks entity attacks and interactions by players in the wardrobe. Each such use-entity packet
 * schedules the wardrobe to hide and is cancelled.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

class UseEntityListener extends PacketAdapter
{
    final PlayerCosmeticsListener owner;
    
    UseEntityListener(PlayerCosmeticsListener owner, PacketAdapter.AdapterParameteters parameteters)
    {
        super(parameteters);
        this.owner = owner;
    }
    
    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        if(event.isCancelled() || event.isPlayerTemporary())
            return;
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        
        if(entityCosmetics != null &&
           entityCosmetics.isInWardrobe())
        {
            // The packet is cancelled even when no wardrobe object exists; only the hide call
            // depends on it.
            if(entityCosmetics.getWardrobe() != null)
            {
                entityCosmetics.getWardrobe().hideLater();
            }
            
            // Block entity interaction while the player is in the wardrobe
            event.setCancelled(true);
        }
    }
}
