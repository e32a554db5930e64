// Stand-in for the Minecraft 1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R2, v1_21_R3,
// v1_21_R4, v1_21_R5, v1_21_R6): compile-only, a position, velocity and rotation; only the members those versions'
// adapters use (the 1.20.4 server here has no such class).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3D;

public record PositionMoveRotation(Vec3D position, Vec3D deltaMovement, float yRot, float xRot)
{
    /** The position, velocity and rotation of an entity (1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public static PositionMoveRotation a(Entity entity)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
