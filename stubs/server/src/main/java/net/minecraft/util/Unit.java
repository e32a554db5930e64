// Stand-in for the Minecraft 1.20.6, 1.21.1, 1.21.3 and 1.21.4 servers (NMS, v1_20_R4, v1_21_R1, v1_21_R2, v1_21_R3):
// compile-only, the one value of a component that carries no data; only the members those versions' adapters use (the
// 1.20.4 server here has no such class).
package net.minecraft.util;

public enum Unit
{
    /** The value (1.20.6, 1.21.1, 1.21.3, 1.21.4). */
    a;
}
