// Stand-in for the Minecraft 1.19.4 server (NMS, v1_19_R3): compile-only variant of
// net.minecraft.world.entity.ai.attributes.GenericAttributes, whose names clash with the shared 1.20.4 stand-in; only
// the members that version's adapters use.
package net.minecraft.world.entity.ai.attributes;

/**
 * These fields stay null here, unlike the server's registered attributes.
 */
public class GenericAttributes
{
    /** Max health (1.19.4). */
    public static AttributeBase a;

    /** The attribute whose tooltip amount is scaled by ten (1.19.4). */
    public static AttributeBase c;

    /** Attack damage (1.19.4). */
    public static AttributeBase f;

    /** Attack speed (1.19.4). */
    public static AttributeBase h;
}
