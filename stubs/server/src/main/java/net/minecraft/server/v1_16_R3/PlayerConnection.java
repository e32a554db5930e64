// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a player's connection).
package net.minecraft.server.v1_16_R3;

public class PlayerConnection
{
    public NetworkManager networkManager;

    public void sendPacket(Packet packet)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
