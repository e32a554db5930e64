// Stand-in for the Minecraft 1.20.6 and 1.21.1 servers (NMS, v1_20_R4, v1_21_R1): compile-only variant of
// net.minecraft.server.level.EntityPlayer, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;

public class EntityPlayer extends EntityHuman
{
    /** The connection (1.20.6, 1.21.1). */
    public PlayerConnection c;

    /** A player entity (1.20.6, 1.21.1). */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, ClientInformation info)
    {
        // The super call runs, then this throws, so no player is built here as in the server.
        super(level, profile);
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.20.6). */
    public void y()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The Bukkit wrapper (1.20.6, 1.21.1). */
    public org.bukkit.entity.Player getBukkitEntity()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The client's settings (1.20.6). */
    public ClientInformation B()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The client's settings (1.21.1). */
    public ClientInformation C()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.21.1). */
    public void z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
