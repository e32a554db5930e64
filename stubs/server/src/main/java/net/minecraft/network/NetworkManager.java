// Stand-in for the Minecraft server (NMS, 1.20.4 names): a client's network connection, holding its netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager
{
    /** The channel; its pipeline has an "encoder" handler, writes from whose context go out as raw bytes. */
    public Channel n;

    public NetworkManager(Channel channel)
    {
        this.n = channel;
    }
}
