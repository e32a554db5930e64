// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a connection's network side).
package net.minecraft.server.v1_16_R3;

import io.netty.channel.Channel;

public class NetworkManager
{
    public Channel channel;

    public boolean isConnected()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
