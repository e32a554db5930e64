// Stand-in for the Minecraft server (NMS, 1.20.4 names): a connected player (CraftPlayer's handle), or a packet-only copy of one.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;

public class EntityPlayer extends EntityHuman
{
    /** The connection; packets sent through it are recorded there. */
    public PlayerConnection c;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;

    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, ClientInformation clientInformation)
    {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        // Only the skin-part byte is applied here; the real server also takes the main hand from
        // these settings.
        entityData.b(DATA_PLAYER_MODE_CUSTOMISATION, (byte) clientInformation.modelCustomisation());
    }

    /** The client's settings. */
    public ClientInformation B()
    {
        return clientInformation;
    }

    /** Points the camera back at the player; the stand-in keeps no camera (clients get it by PacketPlayOutCamera). */
    public void y()
    {
    }

    @Override
    public org.bukkit.entity.Player getBukkitEntity()
    {
        return (org.bukkit.entity.Player) super.getBukkitEntity();
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The connection (1.17.1, 1.18.2, 1.19.3, 1.19.4). */
    public PlayerConnection b;

    /** A player entity (1.17.1, 1.18.2, 1.19.3, 1.19.4, 1.20.1). */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile)
    {
        super(level, profile);
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.19.4, 1.20.1, 1.20.2). */
    public void w()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The client's settings (1.20.2). */
    public ClientInformation z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The connection (1.21.3, 1.21.4, 1.21.5). */
    public PlayerConnection f;

    /** The client's settings (1.21.3, 1.21.4). */
    public ClientInformation C()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
