// Stand-in for the Minecraft server (NMS, 1.20.4 names): an attribute kind (its translation key and default value).
package net.minecraft.world.entity.ai.attributes;

public class AttributeBase
{
    private final String descriptionId;
    public final double defaultValue;

    public AttributeBase(String descriptionId, double defaultValue)
    {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** The translation key. */
    public String c()
    {
        return descriptionId;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The translation key (1.17.1). */
    public String getName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
