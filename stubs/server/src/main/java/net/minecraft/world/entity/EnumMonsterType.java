// Stand-in for the Minecraft server (NMS, 1.20.4 names): creature groups for damage bonuses; only the plain group.
package net.minecraft.world.entity;

public class EnumMonsterType
{
    public static final EnumMonsterType a = new EnumMonsterType();
}
