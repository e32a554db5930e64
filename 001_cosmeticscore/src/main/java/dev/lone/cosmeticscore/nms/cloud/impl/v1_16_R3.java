/*
 * Implements the cloud cosmetic for the v1_16_R3 server by building CLOUD_COUNT invisible,
 * zero-radius area effect clouds that clients only learn about through packets sent from here. The
 * constructor fills clouds, entityIds and positions in the same index order and records the two
 * chain ends. buildSpawnPackets spawns each cloud, sends its metadata and links it to the one
 * before, while showFirst and showLast link the chain ends to neighbouring cosmetic entities.
 * setPosition and teleportTo only change the stored positions; sendTeleportTo and teleportInWorld
 * push them to one player or the whole world.
 */
package dev.lone.cosmeticscore.nms.cloud.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;
import dev.lone.cosmeticscore.nms.cloud.CloudCosmetic;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_16_R3 extends CloudCosmetic
{
    /**
     * Chain ends kept for showFirst and showLast; both are set only after the constructor loop has
     * filled clouds.
     */
    EntityAreaEffectCloud lastCloud;
    EntityAreaEffectCloud firstCloud;
    /**
     * Raw list of the cloud entities; its index matches entityIds, positions and packets, so a
     * cast is needed on each get.
     */
    private final List clouds = new ArrayList<EntityAreaEffectCloud>();

    public v1_16_R3(Location location)
    {
        world = location.getWorld();
        WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        for (int index = 0; index < CLOUD_COUNT; index++)
        {
            EntityAreaEffectCloud cloud = new EntityAreaEffectCloud(EntityTypes.AREA_EFFECT_CLOUD, worldServer);
            // Every cloud starts at the same point, with Y raised by 3.0 + MOUNT_OFFSET; from Y 64
            // that is 68.35.
            positions[index] = new Position(location.getX(), location.getY() + 3.0 + CosmeticBase.MOUNT_OFFSET, location.getZ());
            { // Set cloud properties
                cloud.pitch = 0.0F;
                cloud.ticksLived = Integer.MIN_VALUE;
                cloud.setDuration(-1);
                cloud.setWaitTime(Integer.MIN_VALUE);
                cloud.setRadius(0.0F);
                cloud.setColor(new Color(0, 0, 0, 0).getRGB());
                cloud.setNoGravity(true);
                cloud.setCustomNameVisible(false);
                cloud.setInvisible(true);
            }
            clouds.add(cloud);
            entityIds[index] = cloud.getId();
        }
        firstCloud = (EntityAreaEffectCloud)clouds.get(0);
        lastCloud = (EntityAreaEffectCloud) clouds.get(clouds.size() - 1);
    }

    @Override
    public void hideFrom(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityIds));
    }
    
    @Override
    public void sendTeleportTo(Player player)
    {
        for (int index = 0; index < clouds.size(); index++)
        {
            EntityAreaEffectCloud entity = (EntityAreaEffectCloud) clouds.get(index);
            PacketContainer packetContainer = packets[index];
            // A container already in packets[index] is reused with only its coordinates rewritten;
            // otherwise a new teleport packet is built with the cloud id in field 0, two zero
            // bytes and a false flag.
            if(packetContainer == null)
            {
                packetContainer = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                packetContainer.getModifier().write(0, entity.getId());
                packetContainer.getModifier().write(4, (byte)0);
                packetContainer.getModifier().write(5, (byte)0);
                packetContainer.getModifier().write(6, false);
            }
            packetContainer.getModifier().write(1, positions[index].x);
            packetContainer.getModifier().write(2, positions[index].y);
            packetContainer.getModifier().write(3, positions[index].z);
            PacketHelper.sendContainer(player, packetContainer, false);
        }
    }
    
    @Override
    public void destroy()
    {
        // Unlike hideFrom, this goes through PacketHelper.broadcast with all CLOUD_COUNT ids in
        // one destroy packet.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityIds));
    }

    /**
     * Empty: neither world nor the client-side entities change here; only setWorld replaces the
     * world field after construction.
     */
    @Override
    public void moveToWorld(World world)
    {
        // Do nothing
    }
    
    @Override
    public void spawnInWorld()
    {
        // Spawn packets are rebuilt on each call, so they reflect the current positions.
        PacketHelper.sendToWorld(world, buildSpawnPackets());
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, buildSpawnPackets());
    }

    @Override
    public void showLast(Player player, int rightCosmeticEntityId)
    {
        // Links lastCloud to the right-hand neighbour, continuing the previous-then-next order
        // used in buildSpawnPackets.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(this.lastCloud.getId(), rightCosmeticEntityId));
    }
    
    @Override
    public void showFirst(Player player, int leftCosmeticEntityId)
    {
        // Here the neighbour's id comes first and firstCloud second, so the left cosmetic precedes
        // the whole chain.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(leftCosmeticEntityId, this.firstCloud.getId()));
    }
    
    @Override
    public void setPosition(double x, double y, double z)
    {
        // All clouds get the identical point and no 4.35 offset is added, unlike in the
        // constructor; nothing is sent until a teleport method runs.
        for (int index = 0; index < clouds.size(); index++)
            positions[index].set(x, y, z);
    }
    
    @Override
    public void teleportTo(Location location)
    {
        for (int index = 0; index < clouds.size(); index++)
            positions[index].set(location.getX(), location.getY(), location.getZ());
    }
    
    @Override
    public void setWorld(World world)
    {
        this.world = world;
    }
    
    @Override
    public void teleportInWorld()
    {
        for (int index = 0; index < clouds.size(); index++)
        {
            EntityAreaEffectCloud entity = (EntityAreaEffectCloud) clouds.get(index);
            PacketContainer packetContainer = packets[index];
            if(packetContainer == null)
            {
                packetContainer = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                packetContainer.getModifier().write(0, entity.getId());
                packetContainer.getModifier().write(4, (byte)0);
                packetContainer.getModifier().write(5, (byte)0);
                packetContainer.getModifier().write(6, false);
            }
            packetContainer.getModifier().write(1, positions[index].x);
            packetContainer.getModifier().write(2, positions[index].y);
            packetContainer.getModifier().write(3, positions[index].z);
            PacketHelper.sendContainerToWorld(world, packetContainer, false);
        }
    }
    
    @Override
    public Object getHandle()
    {
        // Throws on every call, since the cosmetic is backed by several entities rather than one.
        throw new RuntimeException("Multiple NMS objects!");
    }
    
    private Packet[] buildSpawnPackets()
    {
        // Two packets per cloud plus one link for each cloud after the first: 6 × 3 − 1 = 17 = 2 +
        // 5 × 3. The formula assumes at least one cloud.
        Packet[] spawnPackets = new Packet[(clouds.size() * 3) - 1];
        int addedPackets = 0;
        for (int index = 0; index < clouds.size(); index++)
        {
            EntityAreaEffectCloud cloud = (EntityAreaEffectCloud) clouds.get(index);
            PacketPlayOutSpawnEntity entitySpawn = new PacketPlayOutSpawnEntity(
                    cloud.getId(), 
                    cloud.getUniqueID(), 
                    positions[index].x, 
                    positions[index].y, 
                    positions[index].z, 
                    cloud.pitch, 
                    cloud.yaw, 
                    EntityTypes.AREA_EFFECT_CLOUD, 
                    0, 
                    cloud.getMot()
            );
            // Metadata carries the DataWatcher state, which is how clients get the invisibility,
            // radius and colour set in the constructor.
            PacketPlayOutEntityMetadata entityMeta = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
            spawnPackets[addedPackets++] = entitySpawn;
            spawnPackets[addedPackets++] = entityMeta;
            if (index > 0)
            {
                EntityAreaEffectCloud previousCloud = (EntityAreaEffectCloud) clouds.get(index - 1);
                spawnPackets[addedPackets++] = (Packet)PacketManager.getNmsHandler().sendIntPacket(previousCloud.getId(), cloud.getId());
            }
        }
        return spawnPackets;
    }
}
