// Stand-in for the Minecraft server (NMS, 1.20.4 names): sets one slot of a window.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutSetSlot implements Packet<PacketListenerPlayOut>
{
    public int containerId;
    public int stateId;
    public int slot;
    public ItemStack itemStack;

    public PacketPlayOutSetSlot(int containerId, int stateId, int slot, ItemStack itemStack)
    {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack;
    }
}
