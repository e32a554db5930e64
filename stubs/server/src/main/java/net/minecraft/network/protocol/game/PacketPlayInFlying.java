// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client's movement packets; only the rotation one is used.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class PacketPlayInFlying implements Packet<PacketListenerPlayIn>
{
    public float yRot;
    public float xRot;
    public boolean onGround;

    protected PacketPlayInFlying(float yRot, float xRot, boolean onGround)
    {
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    /** The client turns (yaw and pitch in degrees). */
    public static class PacketPlayInLook extends PacketPlayInFlying
    {
        public PacketPlayInLook(float yRot, float xRot, boolean onGround)
        {
            super(yRot, xRot, onGround);
        }
    }
}
