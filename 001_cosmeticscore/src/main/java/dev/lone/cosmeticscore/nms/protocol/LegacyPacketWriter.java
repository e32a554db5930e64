package dev.lone.cosmeticscore.nms.protocol;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds and sends one set-slot packet in the layout before 1.17: window id, slot, item.
 */
public class LegacyPacketWriter
{
    protected int windowId;
    protected int slot;
    protected ItemStack item;

    public void setWindowId(int windowId)
    {
        this.windowId = windowId;
    }

    public void setSlot(int slot)
    {
        this.slot = slot;
    }

    public void setItem(ItemStack item)
    {
        this.item = item;
    }

    /**
     * The fields are read only here, at send time, so one writer can be reused by changing them
     * between sends.
     */
    public void send(Player player)
    {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SET_SLOT);
        writeIds(packet, player);
        packet.getItemModifier().write(0, item);
        // Sent past the packet listeners, so the plug-in's own set-slot rewriting leaves it alone.
        PacketHelper.sendContainer(player, packet, false);
    }

    /**
     * Integers are written by index. A subclass that adds a field must rewrite every index after
     * it, as ModernPacketWriter does.
     */
    protected void writeIds(PacketContainer packet, Player player)
    {
        packet.getIntegers().write(0, windowId);
        packet.getIntegers().write(1, slot);
    }
}
