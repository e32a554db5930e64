/*
 * Builds an in-memory copy of a real player and shows it to single viewers only by sending
 * packets, carrying over the real player's profile properties, position and rotation. The
 * constructor clones the profile properties under a random UUID and the fixed name "ca_wardrobe",
 * then copies location and rotation into the copy. setYaw, setBodyYaw and moveTo change only that
 * in-memory state. show, hide and the send methods turn the state into packets for one viewer,
 * addressing the entity id that show spawned. A static block resolves one data watcher key once
 * for all instances.
 */
package dev.lone.cosmeticscore.nms.actor.impl;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Scheduler;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.actor.CosmeticActor;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_21_R5 extends CosmeticActor
{
    /**
     * Stays null if the lookup below fails, because the error is only logged.
     */
    static DataWatcherObject modelCustomizationAccessor = null;
    static
    {
        try
        {
            // Finds the key by its type through ReflectionUtils, passing 2 as the extra selector
            // argument. A null result is turned into an exception so that the catch below logs it.
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null)
                throw new NullPointerException();

            // Reading with a null target works only because the field is static.
            modelCustomizationAccessor = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception exception)
        {
            // The error is logged rather than rethrown, so class loading still succeeds and the
            // accessor keeps its null default.
            Log.error("Error getting EntityDataAccessor field of Player entity.", exception);
        }
    }

    /**
     * The copy that every method reads and mutates. It is assigned only in the constructor.
     */
    EntityPlayer fakePlayer;

    public v1_21_R5(Player player)
    {
        EntityPlayer originalPlayer = ((CraftPlayer) player).getHandle();
        GameProfile originalProfile = originalPlayer.gr();

        // The random UUID keeps the copy distinct from the real player. The fixed name is the same
        // entry that show adds to the scoreboard team.
        GameProfile fakeProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Copies every property entry of the real profile, such as textures, so the copy carries
        // the same skin data.
        originalProfile.getProperties().forEach((s, property) -> fakeProfile.getProperties().put(s, property));

        fakePlayer = new EntityPlayer(
            ((CraftServer) Bukkit.getServer()).getHandle().b(),
            ((CraftWorld) player.getWorld()).getHandle(),
            fakeProfile, originalPlayer.C());

        // Taken once from the copy. The metadata packet, hide, sendLook and setItem all address
        // the client-side entity by this id.
        this.entityId = fakePlayer.ar();
        this.fakePlayer.g = originalPlayer.g;

        Location location = player.getLocation();
        // Only x, y and z are applied here; the location's yaw and pitch are not read. Rotation
        // comes from the real player through the calls below.
        this.fakePlayer.a_(location.getX(), location.getY(), location.getZ());
        this.fakePlayer.v(originalPlayer.dP());
        this.fakePlayer.s(originalPlayer.br);
        this.fakePlayer.r(originalPlayer.cE());
        // Copies the real player's Byte value for this key into the copy's data watcher, so the
        // metadata packet built in createSpawnPackets sends the same value.
        this.fakePlayer.au().a(modelCustomizationAccessor, (Byte) originalPlayer.au().a(modelCustomizationAccessor));
    }

    @Override
    public void setYaw(float yaw)
    {
        // Writes the angle into br, bs, bt and bu and passes it through s, r and v. getYaw reads
        // br back, and setBodyYaw touches only the bt, bu and r subset.
        fakePlayer.br = yaw;
        fakePlayer.bs = yaw;
        fakePlayer.s(yaw);
        fakePlayer.bt = yaw;
        fakePlayer.bu = yaw;
        fakePlayer.r(yaw);
        fakePlayer.v(yaw);
    }

    @Override
    public float getYaw()
    {
        return fakePlayer.br;
    }

    @Override
    public float getHeadYaw()
    {
        return fakePlayer.cE();
    }

    @Override
    public void setBodyYaw(Player target, float yaw)
    {
        // target is not used and no packet is sent. createSpawnPackets passes bt as its last spawn
        // argument, so a later show reflects the new value.
        fakePlayer.bt = yaw;
        fakePlayer.bu = yaw;
        fakePlayer.r(yaw);
    }

    @Override
    public void moveTo(Location location)
    {
        // Moves only the copy. Viewers see the move after sendTeleport, which reads the position
        // back from the copy.
        fakePlayer.a_(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Position getData()
    {
        // Reads x, y and z from the d, e and f fields of dv(), the same values the spawn packet
        // uses.
        return new Position(fakePlayer.dv().d, fakePlayer.dv().e, fakePlayer.dv().f);
    }

    @Override
    public LivingEntity getEntity()
    {
        // Sets the public valid flag before returning the Bukkit wrapper; nothing in this class
        // resets it.
        fakePlayer.valid = true;
        return fakePlayer.getBukkitEntity();
    }

    @Override
    public Object getHandle()
    {
        return fakePlayer;
    }

    @Override
    public void show(Player player)
    {
        // Sends the info-add, spawn and metadata packets, in that order, to this viewer alone.
        PacketHelper.sendPackets(player, createSpawnPackets());

        // Remove the tab list entry only after the spawn packets have been sent
        Scheduler.runLater(
            () ->
            {
                // Removes the entry by the id of the GameProfile returned by gr(), which is the
                // random UUID chosen in the constructor.
                PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gr().getId())));
            }, 2L);

        // The team lives on the viewer's own scoreboard, so the hidden name tag applies only
        // there. A repeated show reuses the team and adds the same entry again.
        Scoreboard scoreboard = player.getScoreboard();
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null)
            team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        // Every actor of this class has this same profile name, so this one entry covers all of
        // them on that scoreboard.
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets()
    {
        // Position comes from dv(). The final argument is bt, the value that setYaw and setBodyYaw
        // write.
        PacketPlayOutSpawnEntity packetSpawn = new PacketPlayOutSpawnEntity(this.fakePlayer.ar(),
            this.fakePlayer.cK(),
            this.fakePlayer.dv().d, this.fakePlayer.dv().e, this.fakePlayer.dv().f,
            this.fakePlayer.dR(), this.fakePlayer.dP(), this.fakePlayer.ap(),
            0, this.fakePlayer.dA(), this.fakePlayer.bt);

        PacketPlayOutEntityMetadata packetMetadata = new PacketPlayOutEntityMetadata(
            entityId, this.fakePlayer.au().c());

        ClientboundPlayerInfoUpdatePacket packetAdd = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, fakePlayer);

        // The info-add packet goes first so the client knows the profile before the player entity
        // spawns, and the metadata goes after the spawn so that it targets an existing entity.
        return new Packet[]{packetAdd, packetSpawn, packetMetadata};
    }

    @Override
    public void hide(Player player)
    {
        // The entity is destroyed before its tab list entry is dropped. The scoreboard team entry
        // added by show is left in place.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));

        PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gr().getId())));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        // Updates the copy before sending, so later spawn or teleport packets agree with what the
        // viewer saw.
        this.fakePlayer.v(yaw);
        this.fakePlayer.r(yaw);
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(this.fakePlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float yaw)
    {
        this.fakePlayer.s(yaw);
        this.fakePlayer.v(yaw);
        // Pitch is read back from dR(), the same value the spawn packet uses, so only the yaw
        // changes. true is the packet's on-ground flag.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId,
            ReflectionUtils.toAngleByte(yaw),
            ReflectionUtils.toAngleByte(fakePlayer.dR()),
            true));
    }

    @Override
    public void sendTeleport(Player player)
    {
        // Position and rotation are read from the copy through PositionMoveRotation.a. The empty
        // relative set makes every value absolute.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(
            this.fakePlayer.ar(), PositionMoveRotation.a(this.fakePlayer), Set.of(), this.fakePlayer.bb_2));
    }

    @Override
    public void setItem(Player player, ItemStack itemStack)
    {
        // Sends a single slot entry, EnumItemSlot.f, built by converting the Bukkit stack with
        // asNMSCopy. The copy's own equipment is not changed.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(
            entityId,
            List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendAnimation(Player player)
    {
        // Sends the fixed argument 0 for the copy to this viewer only.
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(fakePlayer, 0));
    }
}
