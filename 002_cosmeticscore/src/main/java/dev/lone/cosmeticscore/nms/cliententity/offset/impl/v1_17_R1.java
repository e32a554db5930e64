/*
 * Keeps six client-only area effect clouds stacked as a chain that entities can be attached to at
 * either end, sent to players as packets instead of being added to the world. The constructor
 * creates the clouds and fills the inherited positions and entityIds arrays, which every later
 * method reads by index. Spawn packets link each cloud to the previous one; setPosition and
 * teleport only rewrite positions, and update or sendTeleportTo push those points to players as
 * teleport packets.
 */
package dev.lone.cosmeticscore.nms.cliententity.offset.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.nms.cliententity.offset.ClientOffset;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;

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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.entity.Player;

public class v1_17_R1 extends ClientOffset
{
    /**
     * Last cloud in clouds; setAttachedEntityTop links entities to it.
     */
    EntityAreaEffectCloud topCloud;
    /**
     * First cloud in clouds; sendBottomBoneAttachedTo links it to a vehicle id.
     */
    EntityAreaEffectCloud bottomCloud;
    /**
     * Shares its index with positions, entityIds and packets, so clouds must keep the order they
     * were added in.
     */
    private final List clouds = new ArrayList<EntityAreaEffectCloud>();

    public v1_17_R1(Location loc)
    {
        super();

        world = loc.getWorld();
        WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        // The count of six drives the size of every loop below and the spawn packet array.
        for (int i = 0; i < 6; i++)
        {
            EntityAreaEffectCloud offset = new EntityAreaEffectCloud(EntityTypes.b, nmsWorld);
            // Worked example: loc y 10 gives a start height of 10 + 3 + 1.35 = 14.35.
            positions[i] = new Position(loc.getX(), loc.getY() + 3 + 1.35, loc.getZ()); // don't modify world, just in client
            offset.setXRot(0F);
            offset.R = Integer.MIN_VALUE; // age
            offset.setDuration(-1);
            offset.setWaitTime(Integer.MIN_VALUE);
            // No radius and a transparent color, with the invisible flag, leave the cloud with
            // nothing to show once its metadata reaches the client.
            offset.setRadius(0F);
            offset.setColor(new Color(0, 0, 0, 0).getRGB());
            offset.setNoGravity(true);
            offset.setCustomNameVisible(false);
            offset.setInvisible(true);

            clouds.add(offset);
            // Stored ids let hideFrom and despawn build destroy packets for all six at once.
            entityIds[i] = offset.getId();
        }
        // Index 0 is the bottom and index 5 the top, matching the chain order in
        // createSpawnPackets.
        bottomCloud = (EntityAreaEffectCloud) clouds.get(0);
        topCloud = (EntityAreaEffectCloud) clouds.get(clouds.size() - 1);
    }

    @Override
    public void hideFrom(Player viewer)
    {
        // Destroy packet for one viewer; despawn sends the same list to everyone.
        Packets.sendPacket(viewer , new PacketPlayOutEntityDestroy(entityIds));
    }

    /**
     * Sends each cloud's positions[i] to one viewer; packets[i] is reused when present, otherwise
     * a container is built with the id in slot 0, zero bytes in slots 4 and 5 and false in slot 6.
     */
    public void sendTeleportTo(Player viewer)
    {

        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud entity = (EntityAreaEffectCloud) clouds.get(i);
            PacketContainer packet = packets[i];

            if (packet == null)
            {
                packet = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                packet.getModifier().write(0, entity.getId());
                packet.getModifier().write(4, (byte) 0);
                packet.getModifier().write(5, (byte) 0);
                packet.getModifier().write(6, false);
            }

            // Coordinates are always rewritten, so a cached container never sends an old point.
            packet.getModifier().write(1, positions[i].x);
            packet.getModifier().write(2, positions[i].y);
            packet.getModifier().write(3, positions[i].z);

            Packets.sendContainer(viewer, packet, false);
        }
    }

    @Override
    public void despawn()
    {
        Packets.broadcast(new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void spawn()
    {
        // Builds with the flag false and sends to the viewers of world, which respawnInWorld sets.
        Packets.sendToViewers(world, viewers, createSpawnPackets(false));
    }

    @Override
    public void showTo(Player viewer)
    {
        // Builds with the flag true and sends only to this viewer.
        Packets.sendPackets(viewer, createSpawnPackets(true));
    }

    @Override
    public void setAttachedEntityTop(Player viewer, Player player, int entityId)
    {
        // Only player receives it; the top cloud's id is passed first and entityId second.
        Packets.sendPacket(player, EntityUtil.packetFactory().createAttach(true, topCloud.getId(), entityId));
    }

    @Override
    public void sendBottomBoneAttachedTo(Player viewer, Player player, int vehicleId)
    {
        // vehicleId first and the bottom cloud's id second.
        Packets.sendPacket(player, EntityUtil.packetFactory().createAttach(true, vehicleId, bottomCloud.getId()));
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // All six positions are set to one point, replacing the 4.35 lift from the constructor.
        for (int i = 0; i < clouds.size(); i++) positions[i].set(x, y, z);
    }

    @Override
    public void teleport(Location loc)
    {
        // Uses loc's coordinates only; changing world needs respawnInWorld.
        for (int i = 0; i < clouds.size(); i++)
            positions[i].set(loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public void respawnInWorld(World world)
    {
        // Changes only where spawn and update send; nothing is resent here.
        this.world = world;
    }

    @Override
    public void update()
    {
        // Same teleport packets as sendTeleportTo, but sent to everyone in world.
        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud entity = (EntityAreaEffectCloud) clouds.get(i);
            PacketContainer packet = packets[i];

            if (packet == null)
            {
                packet = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                packet.getModifier().write(0, entity.getId());
                packet.getModifier().write(4, (byte) 0);
                packet.getModifier().write(5, (byte) 0);
                packet.getModifier().write(6, false);
            }
            packet.getModifier().write(1, positions[i].x);
            packet.getModifier().write(2, positions[i].y);
            packet.getModifier().write(3, positions[i].z);

            Packets.sendContainer(world, packet, false);
        }
    }

    @Override
    public Object getHandle15()
    {
        // Always throws, as this offset is six clouds and has no single object to return.
        throw new RuntimeException("Multiple NMS objects!");
    }

    // Spawn and metadata packets for every cloud, plus an attach packet linking each cloud after the first to the previous one
    private Packet[] createSpawnPackets(boolean sitOnTopParrotForceMount)
    {
        // Cloud 0 needs two packets and clouds 1 to 5 need three each, so 2 + 15 = 17 = 6 * 3 - 1.
        Packet[] packets = new Packet[clouds.size() * 3 - 1];

        int index = 0;

        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud entity = (EntityAreaEffectCloud) clouds.get(i);

            PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entity.getId(), entity.getUniqueID(),
                positions[i].x, positions[i].y , positions[i].z, entity.getXRot(), entity.getYRot(), EntityTypes.b, 0, entity.getMot());

            // The true flag puts the full data watcher in the packet, carrying the constructor's
            // settings.
            PacketPlayOutEntityMetadata dataPacket = new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), true);
            packets[index] = spawnPacket;
            index++;
            packets[index] = dataPacket;
            // Tracing i = 2: index enters at 5, spawn at 5, metadata at 6, attach from cloud 1 to
            // cloud 2 at 7, and leaves at 8.
            if (i > 0) {
                index++;
                packets[index] = (Packet)
                    EntityUtil.packetFactory().createAttach(sitOnTopParrotForceMount, ((EntityAreaEffectCloud) clouds.get(i - 1)).getId(), entity.getId());
            }
            index++;
        }
        return packets;
    }

}
