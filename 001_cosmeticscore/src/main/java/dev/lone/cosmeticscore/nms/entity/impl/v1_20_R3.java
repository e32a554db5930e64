/*
 * Shows a cosmetic to players as a client-side slime on the v1_20_R3 server build, with a server
 * slime object holding the id, rotation and metadata that the packets are built from. setPosition
 * and setYaw update local state only; spawnInWorld and showTo send spawn plus metadata,
 * updateRotation sends rotation, and the teleport methods send the stored coordinates. Both
 * teleport methods reuse one shared ProtocolLib container. Animations skip players that
 * ViaVersionHelper flags as new-protocol. The size key is fetched once by reflection.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.lang.reflect.Field;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutEntityLook;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.EntitySlime;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_R3 extends FakeEntity
{
    private final EntitySlime entity;
    /**
     * One value for all instances. A failed lookup leaves it null, and setSize then does nothing.
     */
    static DataWatcherObject<Integer> SIZE_WATCHER = null;

    static
    {
        try
        {
            // The field returned by getFieldByType is assumed to be the size key. Reading it with
            // a null target relies on the field being static.
            Field f = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // Sends a missing field to the catch block, so it is logged together with the
            // exception.
            if (f == null) throw new NullPointerException();
            SIZE_WATCHER = (DataWatcherObject<Integer>) ReflectionUtils.getFieldValue(f, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.", e);
        }
    }

    /**
     * The cast to CraftWorld throws ClassCastException if the world is not from this server build.
     */
    public v1_20_R3(Location loc)
    {
        world = loc.getWorld();

        WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        // Never added to the world in this class; it exists to supply the packets' contents.
        entity = new EntitySlime(EntityTypes.aM, nmsWorld);
        position = new Position(loc.getX(), loc.getY(), loc.getZ());
        // Saved so the teleport container uses the aj() value that the spawn and destroy packets
        // also use.
        entityId = entity.aj();
        entity.e(true);
        entity.t(true);
        entity.j(true);
        // Size 0 goes into the metadata before any spawn packet is built, so the first spawn
        // carries it.
        setSize(0);

        // Created once with the same aj() value as entityId.
        destroyPacket = new PacketPlayOutEntityDestroy(entity.aj());
    }

    @Override
    public void setSize(int size)
    {
        // No effect if the static lookup failed. Otherwise the new size is sent with the next
        // spawn metadata.
        if (SIZE_WATCHER != null)
            entity.an().b(SIZE_WATCHER, size);
    }

    @Override
    public void setYaw(float yaw)
    {
        // Only the local entity changes here. Later spawn, rotation or teleport packets read it,
        // and that is when players see the change.
        entity.r(yaw);
        entity.n(yaw);
        entity.o(yaw);

        entity.aV = yaw;
        entity.N = yaw;
        entity.aX = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        // Always the constructor's world, since setPosition leaves world untouched.
        PacketHelper.sendToWorld(world, buildSpawnPackets());
    }

    @Override
    public void updateRotation(Location playerLoc)
    {
        // Head rotation first, then the look packet, both from the same angle byte. Recipients are
        // chosen by the given location.
        PacketHelper.sendNearby(playerLoc, new PacketPlayOutEntityHeadRotation(entity, ReflectionUtils.toAngleByte(entity.cp())));
        PacketHelper.sendNearby(playerLoc, buildLookPacket());
    }

    private PacketPlayOutEntityLook buildLookPacket()
    {
        return new PacketPlayOutEntityLook(entity.aj(), ReflectionUtils.toAngleByte(entity.cp()), ReflectionUtils.toAngleByte(entity.dE()), false);
    }

    @Override
    public void playAnimation(int animation)
    {
        // The handler only builds the packet object; the loop below sends it.
        Object packet = PacketManager.getNmsHandler().sendIntPacket(animation, entity.aj());
        for (Player pl : Bukkit.getOnlinePlayers())
        {
            // Skips players flagged by isNewProtocol, so they never receive the animation.
            if (!ViaVersionHelper.isNewProtocol(pl))
                PacketHelper.sendRawPacket(pl, packet);
        }
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, buildSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Built on first use and shared with teleportInWorld. Indices 0, 5 and 6 are set once;
        // each call overwrites indices 1 to 4.
        if (lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId);
            lastPacket.getModifier().write(5, (byte) 0);
            lastPacket.getModifier().write(6, false);
        }

        // Reads the stored position, so call setPosition first.
        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(entity.cp()));
        PacketHelper.sendContainer(player, lastPacket, false);
    }

    @Override
    public void teleportInWorld()
    {
        // Same lazy setup as in sendTeleportTo; whichever runs first creates the container.
        if (lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId);
            lastPacket.getModifier().write(5, (byte) 0);
            lastPacket.getModifier().write(6, false);
        }

        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(entity.cp()));

        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // No packet is sent; the next teleport or spawn carries the new coordinates.
        position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int entityId)
    {
        // The value is forwarded to the handler as the effect id, despite the parameter name.
        PacketManager.getNmsHandler().clearEffectInWorld(world, entityId);
    }

    @Override
    public void clearEffectFor(Player player, int entityId)
    {
        PacketManager.getNmsHandler().clearEffectFor(player, entityId);
    }

    @Override
    public Object getHandle()
    {
        // Returns the backing slime as Object for the FakeEntity override.
        return entity;
    }

    @Override
    public void updatePose()
    {
        // Only logs this pose query result.
        Log.debug(entity.a(EntityPose.a));
    }

    private Packet[] buildSpawnPackets()
    {
        // Uses the stored position, not the entity's own coordinates, which this class never sets.
        // The 0 argument is fixed.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entity.aj(), entity.cw(), position.x, position.y, position.z, entity.dE(), entity.dC(), entity.ai(), 0, entity.dp(), entity.aW);
        // Full metadata, including the size from setSize. Placing it after the spawn packet means
        // the client receives the entity before its metadata.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entity.aj(), entity.an().c());
        return new Packet[] {spawnPacket, metadataPacket};
    }
}
