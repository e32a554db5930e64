// Stand-in for ProtocolLib (com.comphenix.protocol.events.PacketAdapter): a packet listener of a plug-in, for some
// packet types, at a priority.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter
{
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final List<PacketType> types;

    /**
     * ProtocolLib throws when the parameters name no plugin or no packet types. This stub accepts
     * a null plugin, and it uses an empty type list when types was never called.
     */
    public PacketAdapter(AdapterParameteters params)
    {
        this.plugin = params.plugin;
        this.priority = params.priority;
        this.types = List.of(params.types);
    }

    public PacketAdapter(Plugin plugin, PacketType... types)
    {
        this(params().plugin(plugin).types(types));
    }

    public void onPacketSending(PacketEvent event)
    {
    }

    public void onPacketReceiving(PacketEvent event)
    {
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public ListenerPriority getPriority()
    {
        return priority;
    }

    public List<PacketType> getTypes()
    {
        return types;
    }

    public static AdapterParameteters params()
    {
        return new AdapterParameteters();
    }

    public static class AdapterParameteters
    {
        private Plugin plugin;
        private ListenerPriority priority = ListenerPriority.NORMAL;
        private PacketType[] types = new PacketType[0];

        public AdapterParameteters plugin(Plugin plugin)
        {
            this.plugin = plugin;
            return this;
        }

        public AdapterParameteters listenerPriority(ListenerPriority priority)
        {
            this.priority = priority;
            return this;
        }

        public AdapterParameteters types(PacketType... types)
        {
            this.types = types.clone();
            return this;
        }
    }
}
