/*
 * Keeps a slime entity in memory and shows it through packets, with a separate Position as the
 * location source for the spawn and teleport packets. setPosition and setYaw only change state,
 * and the teleport methods then build a fresh NMS teleport packet from that state on each call.
 * The size key is found once by reflection in a static block. playAnimation forwards a packet
 * built by the PacketManager handler to online players not reported as using the new protocol.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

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
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_21_R3 extends FakeEntity
{
    /**
     * Stays null if the lookup below fails, and setSize then does nothing.
     */
    static DataWatcherObject sizeWatcherObject = null;

    static
    {
        try
        {
            // A null result is turned into an exception so that the catch logs it instead of
            // failing class loading.
            Field sizeField = ReflectionUtils.getFieldByType( EntitySlime.class, DataWatcherObject.class);
            if (sizeField == null) throw new NullPointerException();

            sizeWatcherObject = (DataWatcherObject) ReflectionUtils.getFieldValue(sizeField, null);
        } catch ( Exception e ) { Log.error("Error getting SIZE field of Slime entity.", e);}

    }

    private final EntitySlime slimeEntity;

    public v1_21_R3( Location l )
    {
        // Sets the inherited world field, which spawnInWorld uses later. The local WorldServer
        // declared below shadows that field only inside this constructor.
        world = l.getWorld();
        WorldServer world = ( (CraftWorld) l.getWorld() ).getHandle();
        slimeEntity = new EntitySlime( EntityTypes.bg, world );
        // Kept apart from the slime's own coordinates, which this class never changes.
        position = new Position(l.getX(), l.getY(), l.getZ());
        entityId = slimeEntity.ar();

        slimeEntity.f(true);
        slimeEntity.u(true);
        slimeEntity.k(true);

        // The destroy packet is built once for the fixed id. Unlike the constructor of the older
        // slime class, this one never calls setSize, so the size stays as created until setSize
        // runs.
        destroyPacket = new PacketPlayOutEntityDestroy( slimeEntity.ar() );
    }

    @Override
    public void setSize( int size )
    {
        // No-op when the static lookup failed; otherwise the int is stored as given.
        if ( sizeWatcherObject != null) slimeEntity.au().a( sizeWatcherObject, size );
    }

    @Override
    public void setYaw( float yaw )
    {
        // Writes the same angle into every rotation setter and field. The rotation packets read
        // cA(), and the spawn packet reads aZ.
        slimeEntity.v( yaw );
        slimeEntity.q( yaw );
        slimeEntity.r( yaw );
        slimeEntity.aY = yaw;
        slimeEntity.N = yaw;
        slimeEntity.ba = yaw;
    }

    // @formatter:off
    @Override public void spawnInWorld() {PacketHelper.sendToWorld( this.world, createSpawnPackets());}

    /**
     * loc only selects the nearby receivers; the angles are read from the slime.
     */
    @Override public void updateRotation( Location loc ) {
        PacketHelper.sendNearby( loc, new PacketPlayOutEntityHeadRotation(slimeEntity, ReflectionUtils.toAngleByte(slimeEntity.cA())));
    PacketHelper.sendNearby( loc, createLookPacket()); }
    // @formatter:on

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // false is the on-ground flag. Pitch comes from dN(), the same value the teleport and
        // spawn packets use.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook( slimeEntity.ar(),
            ReflectionUtils.toAngleByte( slimeEntity.cA() ),
            ReflectionUtils.toAngleByte( slimeEntity.dN() ), false );
    }

    @Override
    public void playAnimation( int entityIdToAttach )
    {
        // Built once, then sent to each online player not reported as using the new protocol. The
        // others receive nothing.
        Object entityAttachPacket = PacketManager.getNmsHandler().sendIntPacket( entityIdToAttach, slimeEntity.ar() );
        for ( Player player : Bukkit.getOnlinePlayers() )
        {
            if ( !ViaVersionHelper.isNewProtocol( player ) )
            {
                PacketHelper.sendRawPacket( player, entityAttachPacket );
            }
        }
    }


    @Override
    public void showTo( Player player )
    {
        PacketHelper.sendPackets( player, this.createSpawnPackets() );
    }

    @Override
    public void sendTeleportTo( Player player )
    {
        // Built fresh on each call from position and the slime's current angles, with Vec3D.c as
        // the movement vector. The empty set keeps the values absolute, and false is the on-ground
        // flag.
        PacketHelper.sendRawPacket( player,
            new PacketPlayOutEntityTeleport( entityId,
                new PositionMoveRotation( new Vec3D( position.x, position.y, position.z),
                    Vec3D.c,
                    slimeEntity.cA(),
                    slimeEntity.dN() ), Set.of(), false ) );
    }

    @Override
    public void teleportInWorld()
    {
        // Uses PacketHelper.broadcast rather than the stored world, so PacketHelper decides the
        // receivers.
        PacketHelper.broadcast( new PacketPlayOutEntityTeleport( entityId,
            new PositionMoveRotation( new Vec3D( position.x, position.y, position.z),
                Vec3D.c,
                slimeEntity.cA(),
                slimeEntity.dN() ), Set.of(), false ) );
    }

    @Override
    public void setPosition( double x, double y, double z )
    {
        // Only the stored Position changes; viewers see it after a teleport method.
        this.position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld( World world, int index )
    {
        // Delegates entirely to the version handler; the slime is not involved.
        PacketManager.getNmsHandler().clearEffectInWorld(world, index);
    }

    @Override
    public void clearEffectFor( Player player, int index )
    {
        PacketManager.getNmsHandler().clearEffectFor(player, index);
    }

    @Override
    public Object getHandle()
    {
        return slimeEntity;
    }

    @Override
    public void updatePose()
    {
        // Only logs the result of a(EntityPose.a) for debugging.
        Log.debug(slimeEntity.a( EntityPose.a));
    }

    // @formatter:off
    private Packet[] createSpawnPackets()
    {
        // Coordinates come from position; the angles and remaining values come from the slime.
        PacketPlayOutSpawnEntity p = new PacketPlayOutSpawnEntity(
							slimeEntity.ar(),
							slimeEntity.cG(),
							position.x,
							position.y,
							position.z,
							slimeEntity.dN(),
							slimeEntity.dL(),
							slimeEntity.aq(),
                                         0, slimeEntity.dy(),
							slimeEntity.aZ );
        PacketPlayOutEntityMetadata m = new PacketPlayOutEntityMetadata(slimeEntity.ar(), slimeEntity.au().c());
        // Metadata follows the spawn so that it targets an entity the client already has.
        return new Packet[]{p, m};
    }
    //@formatter:on

}
