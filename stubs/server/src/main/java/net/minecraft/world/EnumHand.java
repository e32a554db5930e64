// Stand-in for the Minecraft server (NMS, 1.20.4 names): the two hands.
package net.minecraft.world;

public enum EnumHand
{
    /** Main hand. */
    a,
    /** Off hand. */
    b
}
