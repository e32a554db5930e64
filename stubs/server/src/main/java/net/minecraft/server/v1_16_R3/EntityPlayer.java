// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a server player (CraftPlayer's handle)).
package net.minecraft.server.v1_16_R3;

import com.mojang.authlib.GameProfile;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman
{
    public PlayerConnection playerConnection;
    public Container activeContainer;

    public EntityPlayer(MinecraftServer server, WorldServer world, GameProfile profile, PlayerInteractManager interactManager)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    @Override
    public CraftPlayer getBukkitEntity()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
