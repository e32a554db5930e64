/*
 * Shows a cloud cosmetic made of six area-effect-cloud entities to clients through packets, one
 * slot per entity holding its position. Players that ViaVersionHelper reports as on the new
 * protocol receive the reduced list of the first four slots, all others the full six. Position
 * setters only update the slots; teleportInWorld or sendTeleportTo then push teleport packets, and
 * spawnInWorld or showTo send the spawn, metadata and link packets from buildPackets. Entity ids
 * are read with aj(), and the entityIds, packets and world fields are inherited from
 * CloudCosmetic.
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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_R3 extends CloudCosmetic
{
    /**
     * Count of clouds for new-protocol players; reducedSlots and smallTail depend on it, so it
     * must be at least 1 and at most 6.
     */
    public static final int VISIBLE_COUNT = 4;

    /**
     * Final entity of the reduced list, used by showLast for new-protocol players.
     */
    Entity smallTail;

    /**
     * First and last entities of the full list; the first is also first in the reduced list.
     */
    Entity tailEntity;
    Entity headEntity;

    private final List<CloudSlotLegacy> fullSlots = new ArrayList<>();
    /**
     * Holds the same entities as fullSlots in separate CloudSlotLegacy objects, which is why both
     * lists get every position update.
     */
    private final List<CloudSlotLegacy> reducedSlots = new ArrayList<>();

    public v1_20_R3(Location location)
    {
        super();
        this.world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        // Six entities are built and their ids stored in entityIds, so destroy packets name all
        // six; only the first VISIBLE_COUNT go into the reduced list.
        for (int i = 0; i < 6; i++)
        {
            EntityAreaEffectCloud entity = new EntityAreaEffectCloud(EntityTypes.c, nmsWorld);
            entity.s(0f);
            entity.ah = Integer.MIN_VALUE;
            entity.b(-1);
            entity.d(Integer.MIN_VALUE);
            entity.a(0f);
            // A colour whose four components are all zero, so getRGB() gives 0.
            entity.a(new Color(0, 0, 0, 0).getRGB());
            entity.e(true);
            entity.n(false);
            entity.j(true);

            fullSlots.add(new CloudSlotLegacy(entity, location));
            // The inherited entityIds array must hold at least six entries, filled at indices 0 to
            // 5.
            entityIds[i] = entity.aj();

            if (i < VISIBLE_COUNT)
            {
                reducedSlots.add(new CloudSlotLegacy(entity, location));
            }
        }

        headEntity = fullSlots.get(0).entity;
        tailEntity = fullSlots.get(fullSlots.size() - 1).entity;
        // VISIBLE_COUNT being 4 makes smallTail the fourth entity, index 3.
        smallTail = reducedSlots.get(reducedSlots.size() - 1).entity;
    }

    @Override
    public void hideFrom(Player player)
    {
        // Destroys all six ids, including the two a new-protocol player was never sent.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        List<CloudSlotLegacy> slots = ViaVersionHelper.isNewProtocol(player) ? reducedSlots : fullSlots;

        for (int i = 0; i < slots.size(); i++)
        {
            CloudSlotLegacy slot = slots.get(i);
            // When the inherited packets entry is null, a new container is made for this send only
            // and not stored, so later calls build it again.
            PacketContainer container = packets[i];
            if (container == null)
            {
                container = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
                container.getModifier().write(0, slot.entity.aj());
                container.getModifier().write(4, (byte) 0);
                container.getModifier().write(5, (byte) 0);
                container.getModifier().write(6, false);
            }
            // Position fields are set on every send, so a stored container also goes out with the
            // slot's current coordinates.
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
        // Each array is built once and sent to every matching player: full for older clients,
        // reduced for new-protocol clients.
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
        // Passing the negated protocol check means true, the full set, for older clients.
        boolean oldVersion = !ViaVersionHelper.isNewProtocol(player);
        PacketHelper.sendPackets(player, buildPackets(oldVersion));
    }

    @Override
    public void showLast(Player player, int effect)
    {
        // Chooses the tail of whichever list this player was shown: fourth entity for new
        // protocol, sixth otherwise.
        int id = ViaVersionHelper.isNewProtocol(player) ? smallTail.aj() : tailEntity.aj();
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(id, effect));
    }

    @Override
    public void showFirst(Player player, int effect)
    {
        // The effect value goes first and the head id second, the opposite order from showLast.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(effect, headEntity.aj()));
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // No packet is sent; clients see the change after the next teleport or spawn.
        for (CloudSlotLegacy slot : fullSlots)
            slot.position.set(x, y, z);

        for (CloudSlotLegacy slot : reducedSlots)
            slot.position.set(x, y, z);
    }

    @Override
    public void teleportTo(Location location)
    {
        for (CloudSlotLegacy slot : fullSlots)
            slot.position.set(location.getX(), location.getY(), location.getZ());

        for (CloudSlotLegacy slot : reducedSlots)
            slot.position.set(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public void setWorld(World bukkitWorld)
    {
        // Changes which world's players spawnInWorld and teleportInWorld address; the entities
        // themselves are left as built.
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
        // Throws on every call, because several entities back this cosmetic instead of a single
        // handle.
        throw new RuntimeException("Multiple NMS objects!");
    }

    /**
     * true selects all six slots, false only the reduced four.
     */
    private Packet<?>[] buildPackets(boolean fullSet)
    {
        List<CloudSlotLegacy> set = fullSet ? fullSlots : reducedSlots;
        // Per slot a spawn and a metadata packet, plus a link packet for each slot after the
        // first: 3n-1, so 17 for six slots and 11 for four. An empty list would make the size -1,
        // so at least one slot is needed.
        Packet<?>[] spawnPackets = new Packet[(set.size() * 3) - 1];
        int i = 0;
        Entity previous = null;
        for (CloudSlotLegacy slot : set)
        {
            Entity entity = slot.entity;
            // Slot coordinates are used instead of the entity's, so spawns follow the latest
            // setPosition or teleportTo.
            spawnPackets[i++] = new PacketPlayOutSpawnEntity(entity.aj(), entity.cw(), slot.position.x, slot.position.y, slot.position.z, entity.dE(), entity.dC(), entity.ai(), 0, entity.dp(), 0);
            spawnPackets[i++] = new PacketPlayOutEntityMetadata(entity.aj(), entity.an().c());
            // Every cloud after the first is linked to the one before it
            if (previous != null)
            {
                // The earlier entity's id comes first, the current entity's second.
                spawnPackets[i++] = (Packet<?>) PacketManager.getNmsHandler().sendIntPacket(previous.aj(), entity.aj());
            }
            previous = entity;
        }
        return spawnPackets;
    }

}
