// Stand-in for the Minecraft server (NMS, 1.20.4 names): a block position.
package net.minecraft.core;

public record BlockPosition(int x, int y, int z)
{
}
