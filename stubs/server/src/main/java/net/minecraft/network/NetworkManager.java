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

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The channel (1.17.1). */
    public Channel k;

    /** The channel (1.18.2, 1.19.2, 1.19.3, 1.19.4, 1.20.1). */
    public Channel m;

    /** Whether the connection is open (1.17.1). */
    public boolean isConnected()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the connection is open (1.18.2, 1.19.2, 1.19.3). */
    public boolean h()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
