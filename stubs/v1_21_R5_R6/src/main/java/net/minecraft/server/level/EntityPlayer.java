// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.server.level.EntityPlayer, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;

/**
 * Field g stays null and every member throws here, whereas the server's class makes and runs a
 * live player.
 */
public class EntityPlayer extends EntityHuman
{
    /** The connection (1.21.6-1.21.8, 1.21.10). */
    public PlayerConnection g;

    /** A player entity (1.21.6-1.21.8, 1.21.10). */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, ClientInformation info)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.21.6-1.21.8). */
    public void x()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The Bukkit wrapper (1.21.6-1.21.8, 1.21.10). */
    public org.bukkit.entity.Player getBukkitEntity()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The client's settings (1.21.6-1.21.8). */
    public ClientInformation C()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.21.10). */
    public void z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The client's settings (1.21.10). */
    public ClientInformation E()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
