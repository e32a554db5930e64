/*
 * Turns hotbar scrolling into wardrobe rotation. Each held-slot packet from a player in the
 * wardrobe is compared with that player's SlotState, which is stored in the owner's playerStates
 * map. A direction is worked out from the comparison, and the wardrobe is rotated one step that
 * way.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

class HeldItemSlotListener extends PacketAdapter
{
    final PlayerCosmeticsListener owner;
    
    HeldItemSlotListener(PlayerCosmeticsListener owner, PacketAdapter.AdapterParameteters parameteters)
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
        if(entityCosmetics == null ||
           !entityCosmetics.isInWardrobe())
            return;
            
        int newSlotIndex = event.getPacket().getIntegers().read(0);
        // A player with no entry starts from slot 0 and time 0, so the first packet is compared
        // against slot 0 and can never fall inside the 70ms window.
        SlotState state = owner.playerStates.getOrDefault(event.getPlayer(), new SlotState());
        
        // Scrolling to a lower slot rotates forward, to a higher slot backward.
        // Wrapping around between slot 8 and slot 0 is treated as continuing the scroll.
        boolean forward = state.slot > newSlotIndex;
        if(state.slot == 8 && newSlotIndex == 0)
            forward = false;
        else if(state.slot == 0 && newSlotIndex == 8)
            forward = true;
        // After the wrap overrides, this holds only for the two wrap cases. For example, going
        // from 8 to 0 leaves forward false while the old slot is higher.
        if(
            (forward && state.slot < newSlotIndex) ||
            (!forward && state.slot > newSlotIndex)
        )
        {
            // A wrap-around within 70ms of the last change keeps the previous direction
            if(System.currentTimeMillis() - state.lastChangeTime <= 70L)
                forward = state.forward;
        }
        // The state is saved for every packet, including the player's first, so the next packet
        // compares against this slot and time.
        state.forward = forward;
        state.setSlot(newSlotIndex);
        owner.playerStates.put(event.getPlayer(), state);
        
        
        Wardrobe wardrobeGui = entityCosmetics.getWardrobe();
        if(wardrobeGui != null)
        {
            wardrobeGui.onRotate(forward ? 1 : -1);
        }
    }
}
