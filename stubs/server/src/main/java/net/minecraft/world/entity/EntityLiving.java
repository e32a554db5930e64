// Stand-in for the Minecraft server (NMS, 1.20.4 names): a living entity (body and head yaw, attributes).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.level.World;

public abstract class EntityLiving extends Entity
{
    /** Body yaw. */
    public float aU;
    /** Body yaw of the previous tick. */
    public float aV;
    /** Head yaw. */
    public float aW;
    /** Head yaw of the previous tick. */
    public float aX;
    private final AttributeMapBase attributes = new AttributeMapBase();

    protected EntityLiving(EntityTypes<?> type, World level)
    {
        // No synced values are added here, unlike the server's living entity, which fills ids 8 to
        // 14; mob flags still take 15.
        super(type, level);
    }

    /** Sets the head yaw. */
    public void n(float headYaw)
    {
        aW = headYaw;
    }

    /** Sets the body yaw. */
    public void o(float bodyYaw)
    {
        aU = bodyYaw;
    }

    @Override
    public float cp()
    {
        return aW;
    }

    /** The attribute instance. */
    public AttributeModifiable a(AttributeBase attribute)
    {
        return attributes.a(attribute);
    }

    /** The attribute's value. */
    public double c(AttributeBase attribute)
    {
        return attributes.a(attribute).getValue();
    }

    /** The attributes. */
    public AttributeMapBase eR()
    {
        return attributes;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The body yaw (1.20.6, 1.21.1); the head yaw of the previous tick (1.21.5). */
    public float aY;

    /** The body yaw of the previous tick (1.20.6, 1.21.1). */
    public float aZ;

    /** The head yaw (1.20.6, 1.21.1). */
    public float ba;

    /** The head yaw of the previous tick (1.20.6, 1.21.1). */
    public float bb;

    /** The attribute instance (1.20.6, 1.21.1). */
    public AttributeModifiable f(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.20.6). */
    public AttributeMapBase eW()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.21.1). */
    public void p(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.21.1). */
    public AttributeMapBase eS()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.21.5). */
    public AttributeModifiable g(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.21.5). */
    public AttributeMapBase fa()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
