// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client's movement keys while riding or spectating an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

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
}
