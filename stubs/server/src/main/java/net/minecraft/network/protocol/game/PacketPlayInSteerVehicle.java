// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client's movement keys while riding or spectating an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Input;

public class PacketPlayInSteerVehicle implements Packet<PacketListenerPlayIn>
{
    /** Sideways input. */
    public float xxa;
    /** Forward input. */
    public float zza;
    public boolean isJumping;
    public boolean isShiftKeyDown;

    public PacketPlayInSteerVehicle(float xxa, float zza, boolean isJumping, boolean isShiftKeyDown)
    {
        this.xxa = xxa;
        this.zza = zza;
        this.isJumping = isJumping;
        this.isShiftKeyDown = isShiftKeyDown;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The keys pressed (1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public Input b()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
