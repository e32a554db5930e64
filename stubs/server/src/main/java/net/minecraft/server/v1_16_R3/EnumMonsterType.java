// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (creature attributes for enchantment damage).
package net.minecraft.server.v1_16_R3;

public enum EnumMonsterType
{
    UNDEFINED
}
