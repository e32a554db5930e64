// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a living entity).
package net.minecraft.server.v1_16_R3;

/**
 * Each method throws here, whereas the server's living entity returns its held items, head
 * rotation and attribute values.
 */
public abstract class EntityLiving extends Entity
{
    /** Body and head rotation values. */
    public float aA;
    public float aB;
    public float aC;
    public float aD;

    public float getHeadRotation()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setHeadRotation(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void n(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public ItemStack getItemInMainHand()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public ItemStack getItemInOffHand()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The current value of an attribute. */
    public double c(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public AttributeModifiable getAttributeInstance(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public AttributeMapBase getAttributeMap()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
