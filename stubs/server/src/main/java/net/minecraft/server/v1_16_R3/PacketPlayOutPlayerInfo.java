// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the tab-list packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutPlayerInfo implements Packet
{
    public PacketPlayOutPlayerInfo(EnumPlayerInfoAction action, EntityPlayer player)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /**
     * The server's enum has three more actions before REMOVE_PLAYER, so its ordinal differs.
     */
    public enum EnumPlayerInfoAction
    {
        ADD_PLAYER,
        REMOVE_PLAYER
    }
}
