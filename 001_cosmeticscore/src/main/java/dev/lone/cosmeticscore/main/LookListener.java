/*
 * Keeps the wardrobe cursor in step with where the player is looking. Every look packet received
 * from a player in the wardrobe triggers updateCursor; the packet itself is never cancelled.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

class LookListener extends PacketAdapter
{
    final PlayerCosmeticsListener owner;
    
    LookListener(PlayerCosmeticsListener owner, PacketAdapter.AdapterParameteters parameteters)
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
                entityCosmetics.isInWardrobe() &&
                entityCosmetics.getWardrobe() != null)
        {
            // Registered at MONITOR priority, so it runs after other listeners and only reacts to
            // the packet.
            entityCosmetics.getWardrobe().updateCursor();
        }
    }
}
