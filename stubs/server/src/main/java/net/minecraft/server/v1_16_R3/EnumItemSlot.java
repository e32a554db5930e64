// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (equipment slots).
package net.minecraft.server.v1_16_R3;

public enum EnumItemSlot
{
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD;

    public String getSlotName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
