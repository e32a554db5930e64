// Stand-in for the Minecraft server (NMS, 1.20.4 names): the whole content of a window and the carried item.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutWindowItems implements Packet<PacketListenerPlayOut>
{
    public int containerId;
    public int stateId;
    public List<ItemStack> items;
    public ItemStack carriedItem;

    public PacketPlayOutWindowItems(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
    {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = items;
        this.carriedItem = carriedItem;
    }
}
