// Stand-in for the Minecraft server (NMS, 1.20.4 names): entity poses; only standing is used.
package net.minecraft.world.entity;

public enum EntityPose
{
    a
}
