// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.entity.ai.attributes.GenericAttributes, whose names clash with the shared 1.20.4 stand-in; only
// the members those versions' adapters use.
package net.minecraft.world.entity.ai.attributes;

/**
 * The fields stay null here; the server fills them.
 */
public class GenericAttributes
{
    /** Max health (1.17.1, 1.18.2). */
    public static AttributeBase a;

    /** The attribute whose tooltip amount is scaled by ten (1.17.1, 1.18.2). */
    public static AttributeBase c;

    /** Attack damage (1.17.1, 1.18.2). */
    public static AttributeBase f;

    /** Attack speed (1.17.1, 1.18.2). */
    public static AttributeBase h;
}
