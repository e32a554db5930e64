// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the phantom (only its class is used, for reflection)).
package net.minecraft.server.v1_16_R3;

public class EntityPhantom extends EntityLiving
{
}
