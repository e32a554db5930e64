/*
 * Lets a player in the wardrobe leave it by pressing sneak. Steer-vehicle input packets are read
 * through PacketHelper, with a fallback to the packet's raw boolean fields, and the packets are
 * never cancelled.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.lone.cosmeticscore.nms.packet.PacketHelper;

class SteerVehicleListener extends PacketAdapter
{
    final PlayerCosmeticsListener owner;
    
    SteerVehicleListener(PlayerCosmeticsListener owner, PacketAdapter.AdapterParameteters parameteters)
    {
        super(parameteters);
        this.owner = owner;
    }
    
    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        if(event.isCancelled() || event.isPlayerTemporary())
            return;
        // A player riding a real vehicle keeps normal steering, so sneaking only dismounts it.
        if(event.getPlayer().getVehicle() != null)
            return;
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if(entityCosmetics == null)
            return;
        
        if(entityCosmetics.isInWardrobe())
        {
            PacketContainer packet = event.getPacket();
            
            // When the version handler returns null, the raw booleans are read instead: index 1 as
            // shift and index 0 as jump.
            var input = PacketHelper.getHandler().readSteerVehicle(packet);
            boolean shiftPressed = input != null ? input.shift() : (boolean) packet.getBooleans().read(1);
            boolean ctrlPressed = input != null ? input.jump() : (boolean) packet.getBooleans().read(0);
            
            if(ctrlPressed)
            {
            }
            
            // Shift calls exitWardrobe on every packet that reports it pressed.
            if(shiftPressed)
            {
                entityCosmetics.exitWardrobe();
            }
        }
    }
}
