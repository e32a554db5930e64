// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (entity types).
package net.minecraft.server.v1_16_R3;

public class EntityTypes<T extends Entity>
{
    /** Left unset here. */
    public static EntityTypes<EntityAreaEffectCloud> AREA_EFFECT_CLOUD;
    public static EntityTypes<EntitySlime> SLIME;
}
