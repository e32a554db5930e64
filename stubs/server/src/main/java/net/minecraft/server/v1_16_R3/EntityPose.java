// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (entity poses).
package net.minecraft.server.v1_16_R3;

public enum EntityPose
{
    STANDING
}
