// Stand-in for the Minecraft server (NMS, 1.20.4 names): the attributes the plug-in names.
package net.minecraft.world.entity.ai.attributes;

public class GenericAttributes
{
    public static final AttributeBase c = new AttributeBase("attribute.name.generic.attack_damage", 2.0);
    public static final AttributeBase e = new AttributeBase("attribute.name.generic.attack_speed", 4.0);
    public static final AttributeBase i = new AttributeBase("attribute.name.generic.knockback_resistance", 0.0);
    public static final AttributeBase l = new AttributeBase("attribute.name.generic.max_health", 20.0);

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The attribute the camera sets to 1 (1.20.6). */
    public static AttributeBase q;

    /** The attribute the camera sets to 1 (1.21.1, 1.21.3, 1.21.4, 1.21.5). */
    public static AttributeBase s;

    /** The attribute the camera sets to 1 (1.21.6-1.21.8, 1.21.10). */
    public static AttributeBase t;
    // End of compile-only names (newer servers).
}
