// Stand-in for the Minecraft server (NMS, 1.20.4 names): the attributes the plug-in names.
package net.minecraft.world.entity.ai.attributes;

public class GenericAttributes
{
    public static final AttributeBase c = new AttributeBase("attribute.name.generic.attack_damage", 2.0);
    public static final AttributeBase e = new AttributeBase("attribute.name.generic.attack_speed", 4.0);
    public static final AttributeBase i = new AttributeBase("attribute.name.generic.knockback_resistance", 0.0);
    public static final AttributeBase l = new AttributeBase("attribute.name.generic.max_health", 20.0);
}
