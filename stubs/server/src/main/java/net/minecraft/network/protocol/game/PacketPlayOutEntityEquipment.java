// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's equipment (slot and item pairs).
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutEntityEquipment implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public List<Pair<EnumItemSlot, ItemStack>> slots;

    public PacketPlayOutEntityEquipment(int entityId, List<Pair<EnumItemSlot, ItemStack>> slots)
    {
        this.entityId = entityId;
        this.slots = slots;
    }

    /** The slot and item pairs. */
    public List<Pair<EnumItemSlot, ItemStack>> d()
    {
        return slots;
    }
}
