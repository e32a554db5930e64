/*
 * Drives a client-only slime through packets: the constructor builds a server slime object, stores
 * its world, position and id, and prepares its destroy packet. Setters change either the slime
 * object or the stored position. Later calls turn those values into spawn, metadata, look,
 * teleport and attach packets, so a change reaches players only once a packet is built after it.
 * The size data key is found by reflection once, when the class loads.
 */
package dev.lone.cosmeticscore.nms.cliententity.slime.impl;

import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.hooks.viaversion.Protocol;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.slime.ClientSlime;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.entity.Player;

public class v1_21_6 extends ClientSlime
{
    /**
     * Stays null if the reflective lookup fails, and setSize then does nothing.
     */
    static DataWatcherObject sizeWatcherObject = null;

    static
    {
        try
        {
            // The field is found by its type, not its name; a null result is thrown so the single
            // catch logs it and leaves sizeWatcherObject null.
            Field sizeField = Nms.findFieldByType( EntitySlime.class, DataWatcherObject.class);
            if (sizeField == null) throw new NullPointerException();

            // Static field, so no instance is passed.
            sizeWatcherObject = (DataWatcherObject) Nms.getFieldValue(sizeField, null);
        } catch ( Exception e ) { ErrorLogger.error("Error getting SIZE field of Slime entity.", e);}

    }

    private final EntitySlime slimeEntity;

    public v1_21_6( Location l )
    {
        world = l.getWorld();
        // This local shadows the world field set just above: the field keeps the Bukkit world,
        // while this server handle is used only to build the slime.
        WorldServer world = ( (CraftWorld) l.getWorld() ).getHandle();
        slimeEntity = new EntitySlime( EntityTypes.bj, world );
        position = new Position(l.getX(), l.getY(), l.getZ());
        // Teleport packets read this cached id, while the other packets call ar() again.
        entityId = slimeEntity.ar();

        slimeEntity.g(true);
        slimeEntity.u(true);
        slimeEntity.l(true);

        // Built once here, so it refers to the same id for this object's whole lifetime.
        destroyPacket = new PacketPlayOutEntityDestroy( slimeEntity.ar() );
    }

    @Override
    public void setSize( int size )
    {
        // The value only goes into the slime's data store; players see it when the metadata packet
        // from createSpawnPackets is sent again.
        if ( sizeWatcherObject != null) slimeEntity.au().a( sizeWatcherObject, size );
    }

    @Override
    public void setYaw( float yaw )
    {
        // The same yaw goes to every setter and field listed here; none of them is derived from
        // another.
        slimeEntity.v( yaw );
        slimeEntity.r( yaw );
        slimeEntity.s( yaw );
        slimeEntity.bs = yaw;
        slimeEntity.aa = yaw;
        slimeEntity.bu = yaw;
    }

    // @formatter:off
    @Override public void broadcastSpawn() {Packets.broadcastInWorld( this.world, viewers, createSpawnPackets());}

    @Override public void sendLookUpdate( Location loc ) {
        // Head rotation is sent before the body look packet, both only to players near loc.
        Packets.broadcastNear( loc, new PacketPlayOutEntityHeadRotation(slimeEntity, Nms.toNmsAngle(slimeEntity.cE())));
    Packets.broadcastNear( loc, createLookPacket()); }
    // @formatter:on

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook( slimeEntity.ar(),
            Nms.toNmsAngle( slimeEntity.cE() ),
            Nms.toNmsAngle( slimeEntity.dR() ), false );
    }

    @Override
    public void sendAttachment( int entityIdToAttach )
    {
        // One attach packet is built and reused for each online player; players for whom
        // hasNewRideOffset is true receive nothing.
        Object entityAttachPacket = EntityUtil.get().createAttachPacket( false, entityIdToAttach, slimeEntity.ar() );
        for ( Player player : Bukkit.getOnlinePlayers() )
        {
            if ( !Protocol.hasNewRideOffset( player ) )
            {
                Packets.sendPacket( player, entityAttachPacket );
            }
        }
    }


    @Override
    public void showTo( Player player )
    {
        // Sends the same spawn and metadata pair as broadcastSpawn, but to one player only.
        Packets.send( player, this.createSpawnPackets() );
    }

    @Override
    public void sendTeleport( Player player )
    {
        // Coordinates come from the stored position, so a setPosition call shows up only in
        // packets built after it.
        Packets.sendPacket( player,
            new PacketPlayOutEntityTeleport( entityId,
                new PositionMoveRotation( new Vec3D( position.x, position.y, position.z),
                    Vec3D.c_2,
                    slimeEntity.cE(),
                    slimeEntity.dR() ), Set.of(), false ) );
    }

    @Override
    public void broadcastTeleport()
    {
        // Same packet as sendTeleport, sent through Packets.broadcast instead of to one player.
        Packets.broadcast( new PacketPlayOutEntityTeleport( entityId,
            new PositionMoveRotation( new Vec3D( position.x, position.y, position.z),
                Vec3D.c_2,
                slimeEntity.cE(),
                slimeEntity.dR() ), Set.of(), false ) );
    }

    @Override
    public void setPosition( double x, double y, double z )
    {
        // Stores the coordinates only; nothing is sent until a teleport or spawn packet is built.
        this.position.set(x, y, z);
    }

    @Override
    public void addToWorld( World world, int index )
    {
        // Delegates to EntityUtil without passing this slime.
        EntityUtil.get().addToWorld(world, index);
    }

    @Override
    public void addToPlayer( Player player, int index )
    {
        EntityUtil.get().addToPlayer(player, index);
    }

    @Override
    public Object getHandle()
    {
        return slimeEntity;
    }

    @Override
    public void applyPose()
    {
        // The return value of a(EntityPose.a) is passed to ErrorLogger.log.
        ErrorLogger.log(slimeEntity.a( EntityPose.a));
    }

    // @formatter:off
    private Packet[] createSpawnPackets()
    {
        // The coordinates come from the stored position rather than the slime object, and 0 is
        // passed as a fixed argument.
        PacketPlayOutSpawnEntity p = new PacketPlayOutSpawnEntity(
							slimeEntity.ar(),
							slimeEntity.cK(),
							position.x,
							position.y,
							position.z,
							slimeEntity.dR(),
							slimeEntity.dP(),
							slimeEntity.ap(),
                                         0, slimeEntity.dA(),
							slimeEntity.bt );
        // Sent after the spawn packet so the client already has the entity when the metadata,
        // including any size from setSize, arrives.
        PacketPlayOutEntityMetadata m = new PacketPlayOutEntityMetadata(slimeEntity.ar(), slimeEntity.au().c());
        return new Packet[]{p, m};
    }
    //@formatter:on

}
