// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's instance of an attribute (the base value).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifiable
{
    public final AttributeBase attribute;
    private double baseValue;
    boolean dirty;

    public AttributeModifiable(AttributeBase attribute)
    {
        this.attribute = attribute;
        this.baseValue = attribute.defaultValue;
    }

    /** Sets the base value. */
    public void a(double value)
    {
        baseValue = value;
        dirty = true;
    }

    public double getValue()
    {
        // Base value only; the server also applies modifiers.
        return baseValue;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Sets the base value (1.17.1). */
    public void setValue(double value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
