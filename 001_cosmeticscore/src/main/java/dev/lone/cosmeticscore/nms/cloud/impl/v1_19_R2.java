/*
 * Manages six transparent area effect clouds whose only presence for players is a series of
 * packets. Construction creates each cloud against the location's server world, records its id and
 * a common start position in the inherited arrays, and keeps references to the first and last
 * cloud. buildSpawnPackets produces spawn, metadata and chain-link packets for spawnInWorld (whole
 * stored world) and showTo (one player). Position setters just update positions; the two teleport
 * methods are what send the new coordinates, so callers set a position first and teleport second.
 */
package dev.lone.cosmeticscore.nms.cloud.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Position;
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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_19_R2 extends CloudCosmetic
{
    /**
     * References to cloud 0 and cloud 5, set at the end of the constructor and used by showFirst
     * and showLast.
     */
    EntityAreaEffectCloud lastCloud;
    EntityAreaEffectCloud firstCloud;

    /**
     * Clouds kept in chain order; position i in this list matches positions[i], entityIds[i] and
     * packets[i].
     */
    private final List clouds = new ArrayList();

    public v1_19_R2(Location location)
    {
        // Used later by spawnInWorld and teleportInWorld; setWorld is the only other place it
        // changes.
        world = location.getWorld();

        // Throws ClassCastException unless the world is a CraftWorld of this CraftBukkit package.
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        // Fills indices 0 to 5 of positions and entityIds, so the inherited arrays must have six
        // or more slots.
        for (int i = 0; i < 6; i++)
        {
            EntityAreaEffectCloud cloud = new EntityAreaEffectCloud(EntityTypes.c, nmsWorld);

            // Shared start point 4.35 blocks above the location; for y 100 the clouds start at y
            // 104.35.
            positions[i] = new Position(location.getX(), location.getY() + 3.0 + 1.35, location.getZ());

            cloud.q(0f);
            cloud.S = Integer.MIN_VALUE;
            cloud.b(-1);
            cloud.d(Integer.MIN_VALUE);
            cloud.a(0f);
            // getRGB() of this fully transparent black is 0.
            cloud.a(new Color(0, 0, 0, 0).getRGB());
            cloud.e(true);
            cloud.n(false);
            cloud.j(true);
            clouds.add(cloud);

            // Recorded as this cloud's id and reused in every packet the class creates for it.
            entityIds[i] = cloud.ah();
        }
        firstCloud = (EntityAreaEffectCloud) clouds.get(0);
        lastCloud = (EntityAreaEffectCloud) clouds.get(clouds.size() - 1);
    }

    @Override
    public void hideFrom(Player player)
    {
        // All six ids travel in one destroy packet, hiding the full chain from this player.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Current positions are read on each call, so the player sees whatever setPosition or
        // teleportTo stored last.
        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud cloud = (EntityAreaEffectCloud) clouds.get(i);
            PacketContainer ccPacket = packets[i];
            // Fixed fields (id, two zero bytes, onGround false) are written only for a container
            // not already held at this index; coordinates are refreshed below every time.
            if (ccPacket == null)
            {
                ccPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);

                ccPacket.getModifier().write(0, cloud.ah()); // 0=ID
                ccPacket.getModifier().write(4, (byte) 0);
                ccPacket.getModifier().write(5, (byte) 0);
                ccPacket.getModifier().write(6, false); // onGround

            }

            ccPacket.getModifier().write(1, positions[i].x);// PosX
            ccPacket.getModifier().write(2, positions[i].y); // PosY
            ccPacket.getModifier().write(3, positions[i].z); // PosZ

            PacketHelper.sendContainer(player, ccPacket, false);
        }
    }

    @Override
    public void destroy()
    {
        // The hideFrom destroy packet, given to PacketHelper.broadcast rather than a single
        // player.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityIds));
    }

    @Override
    public void moveToWorld(World world)
    {

    }

    @Override
    public void spawnInWorld()
    {
        // Builds the packets anew each time, so they carry the latest positions.
        PacketHelper.sendToWorld(world, buildSpawnPackets());
    }

    @Override
    public void showTo(Player player)
    {
        // Identical packet sequence to spawnInWorld, delivered to one player.
        PacketHelper.sendPackets(player, buildSpawnPackets());
    }

    @Override
    public void showLast(Player player, int id)
    {
        // Arguments run last cloud then given id, the same earlier-then-later order used for links
        // in buildSpawnPackets, placing the given entity after cloud 5.
        PacketHelper.sendRawPacket(player,
                                   PacketManager.getNmsHandler().sendIntPacket(lastCloud.ah(), id)
        );
    }

    @Override
    public void showFirst(Player player, int id)
    {
        // Given id first and cloud 0 second, putting the given entity ahead of the chain.
        PacketHelper.sendRawPacket(player,
                                   PacketManager.getNmsHandler().sendIntPacket(id, firstCloud.ah())
        );
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Every cloud gets the same coordinates; players see them only after a teleport method
        // runs.
        for (int i = 0; i < clouds.size(); i++)
            positions[i].set(x, y, z);
    }

    @Override
    public void teleportTo(Location location)
    {
        // No 4.35 offset is added here, unlike the constructor, and the location's world is not
        // used.
        for (int i = 0; i < clouds.size(); i++)
            positions[i].set(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public void setWorld(World world)
    {
        this.world = world;
    }

    @Override
    public void teleportInWorld()
    {
        // Per-cloud teleport packets as in sendTeleportTo, sent to the stored world with
        // sendContainerToWorld.
        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud cloud = (EntityAreaEffectCloud) clouds.get(i);
            PacketContainer ccPacket = packets[i];
            if (ccPacket == null)
            {
                ccPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);

                ccPacket.getModifier().write(0, cloud.ah()); // 0=ID
                ccPacket.getModifier().write(4, (byte) 0);
                ccPacket.getModifier().write(5, (byte) 0);
                ccPacket.getModifier().write(6, false); // onGround

            }

            ccPacket.getModifier().write(1, positions[i].x);// PosX
            ccPacket.getModifier().write(2, positions[i].y); // PosY
            ccPacket.getModifier().write(3, positions[i].z); // PosZ

            PacketHelper.sendContainerToWorld(world, ccPacket, false);
        }
    }

    @Override
    public Object getHandle()
    {
        // Always throws, since six cloud entities back this cosmetic and no single one can stand
        // as its handle.
        throw new RuntimeException("Multiple NMS objects!");
    }

    private Packet[] buildSpawnPackets()
    {
        //spawn and metadata packets for each cloud, plus one linking every cloud after the first to the previous one
        Packet[] packetsArray = new Packet[(clouds.size() * 3) - 1];
        // Six clouds need 17 slots: cloud 0 adds 2, clouds 1 to 5 add 3 each, so index reaches 2 +
        // 15 = 17.
        int index = 0;
        for (int i = 0; i < clouds.size(); i++)
        {
            EntityAreaEffectCloud cloud = (EntityAreaEffectCloud) clouds.get(i);

            PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(
                    cloud.ah(),
                    cloud.cs(),
                    positions[i].x,
                    positions[i].y,
                    positions[i].z,
                    cloud.dx(),
                    cloud.dv(),
                    cloud.ag(),
                    0,
                    cloud.di(),
                    0
            );
            // Follows the spawn packet for the same id.
            PacketPlayOutEntityMetadata metaDataPacket = new PacketPlayOutEntityMetadata(cloud.ah(),
                                                                                         cloud.al().c()
            );
            packetsArray[index] = spawnPacket;
            packetsArray[index + 1] = metaDataPacket;
            index += 2;
            // Skipped for cloud 0; each later link names the previous cloud and this one, both
            // already spawned earlier in the array.
            if (i > 0)
            {
                packetsArray[index] = (Packet) PacketManager.getNmsHandler().sendIntPacket(
                        ((EntityAreaEffectCloud) clouds.get(i - 1)).ah(),
                        cloud.ah()
                );
                index++;
            }
        }
        return packetsArray;
    }
}
