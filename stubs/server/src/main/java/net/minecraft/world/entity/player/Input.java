// Stand-in for the Minecraft 1.21.3, 1.21.4, 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R2, v1_21_R3, v1_21_R5,
// v1_21_R6): compile-only, the movement keys a client holds (forward, backward, left, right, jump, shift, sprint);
// only the members those versions' adapters use (the 1.20.4 server here has no such class).
package net.minecraft.world.entity.player;

public record Input(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g)
{
}
