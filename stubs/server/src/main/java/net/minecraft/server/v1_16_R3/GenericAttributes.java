// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the common attributes).
package net.minecraft.server.v1_16_R3;

public final class GenericAttributes
{
    /** Left unset here. */
    public static AttributeBase MAX_HEALTH;
    public static AttributeBase KNOCKBACK_RESISTANCE;
    public static AttributeBase ATTACK_DAMAGE;
    public static AttributeBase ATTACK_SPEED;
}
