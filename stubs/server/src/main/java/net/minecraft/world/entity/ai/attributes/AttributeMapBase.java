// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttributeMapBase
{
    private final Map<AttributeBase, AttributeModifiable> attributes = new LinkedHashMap<>();

    /** The instance of the attribute (made on first use). */
    public AttributeModifiable a(AttributeBase attribute)
    {
        // Always makes an instance; the server gives null for attributes the entity lacks.
        return attributes.computeIfAbsent(attribute, AttributeModifiable::new);
    }

    /** The instances changed since the last call, to send to clients. */
    public Collection<AttributeModifiable> b()
    {
        List<AttributeModifiable> changed = new ArrayList<>();
        for (AttributeModifiable instance : attributes.values())
        {
            if (instance.dirty)
            {
                instance.dirty = false;
                changed.add(instance);
            }
        }
        return changed;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The attribute instances to sync (1.21.1, 1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public Collection<AttributeModifiable> c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
