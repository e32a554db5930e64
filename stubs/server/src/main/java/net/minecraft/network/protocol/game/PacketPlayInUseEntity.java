// Stand-in for the Minecraft server (NMS, 1.20.4 names): the client interacts with or attacks an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInUseEntity implements Packet<PacketListenerPlayIn>
{
    public int entityId;
    public EnumEntityUseAction action;
    public boolean usingSecondaryAction;

    public PacketPlayInUseEntity(int entityId, EnumEntityUseAction action, boolean usingSecondaryAction)
    {
        this.entityId = entityId;
        this.action = action;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    /** Interact, attack, interact at a point. */
    public enum EnumEntityUseAction
    {
        a,
        b,
        c
    }
}
