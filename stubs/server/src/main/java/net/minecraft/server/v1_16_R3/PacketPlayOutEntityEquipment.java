// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the equipment packet).
package net.minecraft.server.v1_16_R3;

import com.mojang.datafixers.util.Pair;
import java.util.List;

public class PacketPlayOutEntityEquipment implements Packet
{
    public PacketPlayOutEntityEquipment(int entityId, List<Pair<EnumItemSlot, ItemStack>> equipment)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
