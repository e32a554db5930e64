/*
 * Cancels outgoing action bar text packets for players who are in the wardrobe.
 * PlayerCosmeticsListener registers it at HIGHEST priority only when the action bar setting is on
 * and the server is 1.17 or newer.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

/**
 * Cancel action bar messages if in wardrobe.
 */
class ActionBarTextListener extends PacketAdapter
{
    final PlayerCosmeticsListener owner;
    
    ActionBarTextListener(PlayerCosmeticsListener owner, PacketAdapter.AdapterParameteters parameteters)
    {
        super(parameteters);
        this.owner = owner;
    }
    
    @Override
    public void onPacketSending(PacketEvent event)
    {
        // Packets already cancelled by another listener, or sent while the player object is
        // temporary, are left untouched.
        if(event.isCancelled() || event.isPlayerTemporary())
            return;
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if(entityCosmetics == null)
            return;
        if(entityCosmetics.isInWardrobe())
            event.setCancelled(true);
    }
}
