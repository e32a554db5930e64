/*
 * Builds, for the v1_18_R2 server, CLOUD_COUNT area effect clouds that exist for clients only
 * through the packets sent here, with entity calls made through short names such as ae(), whose
 * results fill entityIds and every id field of the packets. Constructor order fixes one shared
 * index across clouds, entityIds and positions, and keeps the first and last cloud.
 * buildSpawnPackets sends a spawn packet, a metadata packet and a link to the predecessor for each
 * cloud; showFirst and showLast hook neighbouring cosmetic entities onto the two ends. Position
 * setters only store coordinates; the teleport methods transmit them.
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

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_18_R2 extends CloudCosmetic
{
    EntityAreaEffectCloud lastCloud;
    EntityAreaEffectCloud firstCloud;
    /**
     * Raw list, so each get is cast; its order matches entityIds, positions and packets index for
     * index.
     */
    private final List clouds = new ArrayList<EntityAreaEffectCloud>();

    public v1_18_R2(Location location)
    {
        world = location.getWorld();
        WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        for (int index = 0; index < CLOUD_COUNT; index++)
        {
            EntityAreaEffectCloud cloud = new EntityAreaEffectCloud(EntityTypes.b, worldServer);
            // All clouds start at one point, the location lifted by 3.0 + MOUNT_OFFSET; Y 100
            // becomes 104.35.
            positions[index] = new Position(location.getX(), location.getY() + 3.0 + CosmeticBase.MOUNT_OFFSET, location.getZ());
            { // Set cloud properties
                // Fixed values are applied through the calls below before the cloud is listed; the
                // Color with all components 0 gives getRGB() 0.
                cloud.p(0.0F);
                cloud.S = Integer.MIN_VALUE;
                cloud.b(-1);
                cloud.d(Integer.MIN_VALUE);
                cloud.a(0.0F);
                cloud.a(new Color(0, 0, 0, 0).getRGB());
                cloud.e(true);
                cloud.n(false);
                cloud.j(true);
            }
            clouds.add(cloud);
            entityIds[index] = cloud.ae();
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
            // A cached container at this index is reused; otherwise a new teleport packet gets
            // ae() in field 0, zero bytes in 4 and 5 and false in 6, and fields 1–3 are refreshed
            // from positions on every call.
            if(packetContainer == null)
            {
                packetContainer = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                packetContainer.getModifier().write(0, entity.ae());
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
        // One destroy packet for all ids, sent through broadcast rather than to a single player as
        // in hideFrom.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityIds));
    }

    /**
     * Empty override: neither the world field nor the clients' entities change; setWorld is the
     * only later writer of world.
     */
    @Override
    public void moveToWorld(World world)
    {
        // Do nothing
    }
    
    @Override
    public void spawnInWorld()
    {
        // Spawn packets are built anew here, so the world receives the current positions.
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
        // Argument order (lastCloud, right neighbour) continues the (previous, next) pairs built
        // in buildSpawnPackets.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(this.lastCloud.ae(), rightCosmeticEntityId));
    }
    
    @Override
    public void showFirst(Player player, int leftCosmeticEntityId)
    {
        // Argument order (left neighbour, firstCloud) puts the left cosmetic in front of the
        // chain.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(leftCosmeticEntityId, this.firstCloud.ae()));
    }
    
    @Override
    public void setPosition(double x, double y, double z)
    {
        // Sets the same raw point on every cloud with no Y offset added; nothing reaches clients
        // until a teleport method runs.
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
                packetContainer.getModifier().write(0, entity.ae());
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
        // Every call throws, since the cosmetic has several backing entities and no single handle.
        throw new RuntimeException("Multiple NMS objects!");
    }
    
    private Packet[] buildSpawnPackets()
    {
        // Two packets for each cloud and a link for each cloud after the first: 2 + 5 × 3 = 17 = 6
        // × 3 − 1; an empty list would give size −1.
        Packet[] spawnPackets = new Packet[(clouds.size() * 3) - 1];
        int addedPackets = 0;
        for (int index = 0; index < clouds.size(); index++)
        {
            EntityAreaEffectCloud cloud = (EntityAreaEffectCloud) clouds.get(index);
            PacketPlayOutSpawnEntity entitySpawn = new PacketPlayOutSpawnEntity(
                    cloud.ae(), 
                    cloud.cm(),
                    positions[index].x, 
                    positions[index].y, 
                    positions[index].z, 
                    cloud.do_(), 
                    cloud.dn(),
                    cloud.ad(), 
                    0, 
                    cloud.da()
            );
            PacketPlayOutEntityMetadata entityMeta = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
            spawnPackets[addedPackets++] = entitySpawn;
            spawnPackets[addedPackets++] = entityMeta;
            if (index > 0)
            {
                EntityAreaEffectCloud previousCloud = (EntityAreaEffectCloud) clouds.get(index - 1);
                // Link pairs run (previous, current), so the clouds end up chained from index 0 to
                // the last.
                spawnPackets[addedPackets++] = (Packet)PacketManager.getNmsHandler().sendIntPacket(previousCloud.ae(), cloud.ae());
            }
        }
        return spawnPackets;
    }
}
