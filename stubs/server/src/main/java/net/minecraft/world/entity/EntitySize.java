// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's width and height.
package net.minecraft.world.entity;

public record EntitySize(float width, float height)
{
}
