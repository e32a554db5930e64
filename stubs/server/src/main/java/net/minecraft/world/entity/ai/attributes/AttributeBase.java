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
}
