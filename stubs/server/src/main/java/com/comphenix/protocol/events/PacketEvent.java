// Stand-in for ProtocolLib (com.comphenix.protocol.events.PacketEvent): one packet on its way to or from a player.
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PacketEvent implements Cancellable
{
    private final PacketContainer packet;
    private final Player player;
    private boolean cancelled;

    public PacketEvent(PacketContainer packet, Player player)
    {
        this.packet = packet;
        this.player = player;
    }

    public PacketContainer getPacket()
    {
        return packet;
    }

    public Player getPlayer()
    {
        return player;
    }

    /** Players of the stand-in server are always fully joined players. */
    public boolean isPlayerTemporary()
    {
        return false;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
    }
}
