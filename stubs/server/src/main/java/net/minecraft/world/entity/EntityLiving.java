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
}
