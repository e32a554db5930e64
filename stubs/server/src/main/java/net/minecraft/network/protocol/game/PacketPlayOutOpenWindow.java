// Stand-in for the Minecraft server (NMS, 1.20.4 names): opens a window (menu) with a title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.Containers;

public class PacketPlayOutOpenWindow implements Packet<PacketListenerPlayOut>
{
    public int containerId;
    public Containers<?> type;
    public IChatBaseComponent title;

    public PacketPlayOutOpenWindow(int containerId, Containers<?> type, IChatBaseComponent title)
    {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }
}
