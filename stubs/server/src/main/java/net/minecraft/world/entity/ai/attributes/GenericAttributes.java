// Stand-in for the Minecraft server (NMS, 1.20.4 names): the attributes the plug-in names.
package net.minecraft.world.entity.ai.attributes;

public class GenericAttributes
{
    public static final AttributeBase c = new AttributeBase("attribute.name.generic.attack_damage", 2.0);
    public static final AttributeBase e = new AttributeBase("attribute.name.generic.attack_speed", 4.0);
    public static final AttributeBase i = new AttributeBase("attribute.name.generic.knockback_resistance", 0.0);
    public static final AttributeBase l = new AttributeBase("attribute.name.generic.max_health", 20.0);

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Max health (1.20.2). */
    public static AttributeBase a;

    /** Attack damage (1.20.2). */
    public static AttributeBase f;

    /** Attack speed (1.20.2). */
    public static AttributeBase h;
    // End of compile-only names.
}
