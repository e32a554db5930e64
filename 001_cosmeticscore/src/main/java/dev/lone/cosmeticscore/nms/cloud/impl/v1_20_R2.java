/*
 * Shows a cloud cosmetic built from six area-effect-cloud entities to clients through packets.
 * Each entity sits in a slot holding its position; players that ViaVersionHelper reports as on the
 * new protocol get the reduced list of the first four slots, all others the full six. setPosition
 * or teleportTo only update stored positions, and teleportInWorld or sendTeleportTo then push
 * them, while spawnInWorld and showTo send the spawn, metadata and link packets from buildPackets.
 * The entityIds, packets and world fields come from CloudCosmetic and are shared by these methods.
 */
package dev.lone.cosmeticscore.nms.cloud.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.ViaVersionHelper;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_R2 extends CloudCosmetic
{
    /**
     * Number of clouds sent to new-protocol players; the reduced list and smallTail depend on it,
     * so it must stay between 1 and 6.
     */
    public static final int VISIBLE_COUNT = 4;

    /**
     * Last entity of the reduced list, picked by showLast for new-protocol players.
     */
    Entity smallTail;

    /**
     * Last and first entities of the full list; the first entity is also first in the reduced
     * list.
     */
    Entity tailEntity;
    Entity headEntity;

    private final List<CloudSlot> fullSlots = new ArrayList<>();
    /**
     * Wraps the same entities as fullSlots but in separate CloudSlot objects, so every position
     * change is written to both lists.
     */
    private final List<CloudSlot> reducedSlots = new ArrayList<>();

    public v1_20_R2(Location location)
    {
        super();
        this.world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        // All six entities are created and recorded in entityIds, so destroy packets name all six;
        // only the first VISIBLE_COUNT go into the reduced list.
        for (int i = 0; i < 6; i++)
        {
            EntityAreaEffectCloud entity = new EntityAreaEffectCloud(EntityTypes.c, nmsWorld);
            entity.s(0f);
            entity.ah = Integer.MIN_VALUE;
            entity.b(-1);
            entity.d(Integer.MIN_VALUE);
            entity.a(0f);
            // Every colour component is zero, so getRGB() yields 0.
            entity.a(new Color(0, 0, 0, 0).getRGB());
            entity.e(true);
            entity.n(false);
            entity.j(true);

            fullSlots.add(new CloudSlot(entity, location));
            // The inherited entityIds array must have room for at least six ids; indices 0 to 5
            // are filled here.
            entityIds[i] = entity.ah();

            if (i < VISIBLE_COUNT)
            {
                reducedSlots.add(new CloudSlot(entity, location));
            }
        }

        headEntity = fullSlots.get(0).entity;
        tailEntity = fullSlots.get(fullSlots.size() - 1).entity;
        // With VISIBLE_COUNT at 4, smallTail is the fourth entity, index 3 of both lists.
        smallTail = reducedSlots.get(reducedSlots.size() - 1).entity;
    }

    @Override
    public void hideFrom(Player player)
    {
        // All six ids are destroyed, even for a new-protocol player who was only sent four.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        List<CloudSlot> slots = ViaVersionHelper.isNewProtocol(player) ? reducedSlots : fullSlots;

        for (int i = 0; i < slots.size(); i++)
        {
            CloudSlot slot = slots.get(i);
            // A null entry in the inherited packets array yields a fresh container for this send;
            // it is not written back, so each such call builds a new one.
            PacketContainer container = packets[i];
            if (container == null)
            {
                container = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                container.getModifier().write(0, slot.entity.ah());
                container.getModifier().write(4, (byte) 0);
                container.getModifier().write(5, (byte) 0);
                container.getModifier().write(6, false);
            }
            // Coordinates are rewritten on every send, so a container already held in packets
            // still carries the slot's current position.
            container.getModifier().write(1, slot.position.x);
            container.getModifier().write(2, slot.position.y);
            container.getModifier().write(3, slot.position.z);
            PacketHelper.sendContainer(player, container, false);
        }
    }

    @Override
    public void destroy()
    {
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void moveToWorld(World newWorld)
    {
        // NOOP!
    }

    @Override
    public void spawnInWorld()
    {
        // Both arrays are built once and reused for every player: the full set for older clients,
        // the reduced set for new-protocol ones.
        Packet<?>[] oldPacket = buildPackets(true);
        Packet<?>[] newPacket = buildPackets(false);
        for (Player player : this.world.getPlayers())
        {
            if (ViaVersionHelper.isNewProtocol(player))
                PacketHelper.sendPackets(player, newPacket);
            else
                PacketHelper.sendPackets(player, oldPacket);
        }
    }

    @Override
    public void showTo(Player player)
    {
        // buildPackets takes true for the full set, so negating the protocol check gives older
        // clients all six clouds.
        boolean oldVersion = !ViaVersionHelper.isNewProtocol(player);
        PacketHelper.sendPackets(player, buildPackets(oldVersion));
    }

    @Override
    public void showLast(Player player, int effect)
    {
        // The tail id matches the list the player was shown: fourth entity for new-protocol
        // clients, sixth for the rest.
        int id = ViaVersionHelper.isNewProtocol(player) ? smallTail.ah() : tailEntity.ah();
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(id, effect));
    }

    @Override
    public void showFirst(Player player, int effect)
    {
        // Argument order is the reverse of showLast: the effect value first, then the head id.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(effect, headEntity.ah()));
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Nothing is sent here; the new position reaches clients on the next sendTeleportTo,
        // teleportInWorld or spawn.
        for (CloudSlot slot : fullSlots)
            slot.position.set(x, y, z);

        for (CloudSlot slot : reducedSlots)
            slot.position.set(x, y, z);
    }

    @Override
    public void teleportTo(Location location)
    {
        for (CloudSlot slot : fullSlots)
            slot.position.set(location.getX(), location.getY(), location.getZ());

        for (CloudSlot slot : reducedSlots)
            slot.position.set(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public void setWorld(World bukkitWorld)
    {
        // Only changes whose players spawnInWorld and teleportInWorld reach; the entities are not
        // rebuilt.
        this.world = bukkitWorld;
    }

    @Override
    public void teleportInWorld()
    {
        for (Player player : this.world.getPlayers())
            sendTeleportTo(player);
    }

    @Override
    public Object getHandle()
    {
        // Throws on every call, since the cosmetic is backed by several entities rather than one.
        throw new RuntimeException("Multiple NMS objects!");
    }

    /**
     * fullSet true selects all six slots, false the reduced four.
     */
    private Packet<?>[] buildPackets(boolean fullSet)
    {
        List<CloudSlot> set = fullSet ? fullSlots : reducedSlots;
        // Each slot adds a spawn and a metadata packet, and each slot after the first a link
        // packet: 3n-1 in all, 17 for six slots and 11 for four. An empty list would give size -1,
        // so at least one slot is required.
        Packet<?>[] spawnPackets = new Packet[(set.size() * 3) - 1];
        int i = 0;
        Entity previous = null;
        for (CloudSlot slot : set)
        {
            Entity entity = slot.entity;
            // Coordinates come from the slot, so a spawn reflects the latest setPosition or
            // teleportTo.
            spawnPackets[i++] = new PacketPlayOutSpawnEntity(entity.ah(), entity.cv(), slot.position.x, slot.position.y, slot.position.z, entity.dD(), entity.dB(), entity.ag(), 0, entity.do_(), 0);
            spawnPackets[i++] = new PacketPlayOutEntityMetadata(entity.ah(), entity.al().c());
            // Every cloud after the first is linked to the one before it
            if (previous != null)
            {
                // The earlier entity's id is passed first, the current one second.
                spawnPackets[i++] = (Packet<?>) PacketManager.getNmsHandler().sendIntPacket(previous.ah(), entity.ah());
            }
            previous = entity;
        }
        return spawnPackets;
    }

}
