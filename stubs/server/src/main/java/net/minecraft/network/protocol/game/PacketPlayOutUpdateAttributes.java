// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's attribute values.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

public class PacketPlayOutUpdateAttributes implements Packet<PacketListenerPlayOut>
{
    public int entityId;
    public List<Snapshot> attributes = new ArrayList<>();

    public PacketPlayOutUpdateAttributes(int entityId, Collection<AttributeModifiable> attributes)
    {
        this.entityId = entityId;
        for (AttributeModifiable instance : attributes)
        {
            // Modifiers are not kept here, unlike the real snapshot, which carries them with the
            // base value.
            this.attributes.add(new Snapshot(instance.attribute, instance.getValue()));
        }
    }

    /** An attribute and its base value when the packet was made. */
    public record Snapshot(AttributeBase attribute, double base)
    {
    }
}
