// Stand-in for the Minecraft server (NMS, 1.20.4 names): adds or updates players in the client's player list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<PacketListenerPlayOut>
{
    public EnumSet<a> actions;
    public List<b> entries;

    public ClientboundPlayerInfoUpdatePacket(a action, EntityPlayer player)
    {
        this.actions = EnumSet.of(action);
        this.entries = List.of(new b(player.cw(), player.fR()));
    }

    /** The actions. */
    public enum a
    {
        /** Add the player. */
        a
    }

    /** One player's entry. */
    public record b(UUID profileId, GameProfile profile)
    {
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The packet that adds one player to the list (Paper) (1.20.6, 1.21.1, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public static ClientboundPlayerInfoUpdatePacket createSinglePlayerInitializing(EntityPlayer player, boolean listed)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
