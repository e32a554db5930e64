// Stand-in for the Minecraft server (NMS, 1.20.4 names): a player's play connection; records every packet sent to the client.
package net.minecraft.server.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public class PlayerConnection implements ServerPlayerConnection
{
    /** The network connection; raw bytes written from its "encoder" context are delivered like packets. */
    private final NetworkManager connection;
    public final EntityPlayer player;
    /** What reached the client, in order: packets, and PacketDataSerializer buffers written raw. */
    public final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
    /** Set by the host (ProtocolLib's outbound listeners): gives the packet to deliver (maybe another one), or null to drop it. */
    public volatile UnaryOperator<Object> filter;
    /** Set by the host: sees each delivered packet after it is recorded (console printing). */
    public volatile Consumer<Object> sink;
    /** Set by the host when the client leaves; nothing is delivered after that. */
    public volatile boolean disconnected;

    /** Connects the player: makes its network connection and sets it as the player's connection. */
    public PlayerConnection(EntityPlayer player)
    {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("recorder", new ChannelOutboundHandlerAdapter()
        {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            {
                // The write is consumed without ctx.write, so nothing reaches EmbeddedChannel's
                // outbound queue; a real connection encodes the packet and flushes it to the
                // socket.
                deliver(msg);
                promise.setSuccess();
            }
        });
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter());
        this.connection = new NetworkManager(channel);
        this.player = player;
        player.c = this;
    }

    /** Sends a packet. */
    @Override
    public void b(Packet<?> packet)
    {
        deliver(packet);
    }

    /** Runs the filter, then delivers the result. */
    private void deliver(Object message)
    {
        if (disconnected)
        {
            return;
        }
        UnaryOperator<Object> f = filter;
        Object out = f == null ? message : f.apply(message);
        if (out != null)
        {
            deliverUnfiltered(out);
        }
    }

    /** Records the message and hands it to the sink, without the filter (for packets the listeners already saw). */
    public void deliverUnfiltered(Object out)
    {
        if (disconnected)
        {
            return;
        }
        sent.add(out);
        Consumer<Object> s = sink;
        if (s != null)
        {
            s.accept(out);
        }
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    /** The player. */
    @Override
    public EntityPlayer p()
    {
        return player;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The network connection (1.17.1, 1.18.2). */
    public NetworkManager a;

    /** The network connection (1.19.3). */
    public NetworkManager b;
    // End of compile-only names.
}
