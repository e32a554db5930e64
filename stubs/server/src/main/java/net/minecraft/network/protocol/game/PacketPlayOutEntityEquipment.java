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

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The slot and item pairs (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public List<Pair<EnumItemSlot, ItemStack>> e()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
