/*
 * Builds a player-shaped NPC for one real player and drives it only through packets sent to chosen
 * viewers with PacketHelper. The constructor copies the player's profile properties into a new
 * profile with a random UUID and the fixed name ca_wardrobe, places the NPC at the player's
 * location, and copies one Byte through the statically resolved skinPartsWatcher. Setters such as
 * setYaw and moveTo change only the server-side EntityPlayer. Nothing reaches a client until show
 * or one of the send methods builds a packet from that state. Those send methods address the NPC
 * by entityId, which a viewer only learns from the spawn packet sent by show.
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
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_18_R2 extends CosmeticActor
{
    /**
     * Shared by every instance and resolved once when the class loads. It stays null if the lookup
     * below fails.
     */
    static DataWatcherObject skinPartsWatcher = null;
    static
    {
        try
        {
            // Selects the DataWatcherObject-typed field of EntityHuman at index 2 as counted by
            // ReflectionUtils.getFieldByType.
            final Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            // A missing field is turned into an exception so it ends up in the same catch block as
            // a failed read.
            if (field == null) throw new NullPointerException();

            // The null receiver means the field is read as a static value.
            skinPartsWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            // The error is logged rather than rethrown, so the class still loads with
            // skinPartsWatcher left null.
            Log.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    /**
     * The server-side NPC entity. It is built here but only ever shown to clients through packets.
     */
    EntityPlayer npcPlayer;

    public v1_18_R2(Player player)
    {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();

        GameProfile profile = nms.fq();
        // Each actor gets a fresh random UUID, but every actor gets the same name, and show relies
        // on that shared name for its team entry.
        GameProfile wardrobeProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Copies every property entry of the real player's profile into the new profile, key by
        // key.
        profile.getProperties().forEach((key, prop) -> wardrobeProfile.getProperties().put(key, prop));

        this.npcPlayer = new EntityPlayer(
                ((CraftServer) Bukkit.getServer()).getHandle().b(),
                ((CraftWorld) player.getWorld()).getHandle(),
                wardrobeProfile
        );
        // The inherited entityId is what the packets below use to address the NPC.
        this.entityId = npcPlayer.ae();
        Location location = player.getLocation();

        // The NPC starts at the real player's coordinates, and the next three calls also take
        // their values from the real player.
        npcPlayer.e(location.getX(), location.getY(), location.getZ());
        npcPlayer.o(nms.dn());
        npcPlayer.m(nms.aX);
        npcPlayer.l(nms.ce());

        // Copies the Byte held under skinPartsWatcher on the real player onto the NPC, so the NPC
        // carries the player's own value.
        npcPlayer.ai().b(skinPartsWatcher, (Byte) nms.ai().a(skinPartsWatcher));
    }

    /**
     * Writes the same angle into four fields and through three setters, so after setYaw(90f)
     * getYaw() returns 90f. Only server-side state changes; viewers see it only after a later
     * packet such as sendTeleport.
     */
    @Override
    public void setYaw(float angle)
    {
        npcPlayer.aX = angle;
        npcPlayer.aY = angle;
        npcPlayer.m(angle);
        npcPlayer.aZ = angle;
        npcPlayer.ba = angle;
        npcPlayer.l(angle);
        npcPlayer.o(angle);
    }

    @Override
    public float getYaw()
    {
        return npcPlayer.aX;
    }

    @Override
    public float getHeadYaw()
    {
        return npcPlayer.ce();
    }

    /**
     * Writes only a subset of what setYaw writes (aZ, ba and l) and leaves aX untouched, so
     * getYaw() keeps its earlier value.
     */
    @Override
    public void setBodyYaw(Player player, float yaw)
    {
        npcPlayer.aZ = yaw;
        npcPlayer.ba = yaw;
        npcPlayer.l(yaw);
    }

    /**
     * Changes only the server-side position. Call sendTeleport afterwards to move the NPC on a
     * viewer's screen.
     */
    @Override
    public void moveTo(Location location)
    {
        npcPlayer.e(location.getX(), location.getY(), location.getZ());
    }

    /**
     * Builds a new Position on each call from three components of cV().
     */
    @Override
    public Position getData()
    {
        return new Position(npcPlayer.cV().b, npcPlayer.cV().c, npcPlayer.cV().d);
    }

    /**
     * Sets valid to true on every call, before returning the Bukkit wrapper of the NPC.
     */
    @Override
    public Entity getEntity()
    {
        npcPlayer.valid = true;
        return npcPlayer.getBukkitEntity();
    }

    /**
     * Exposes the raw EntityPlayer as an Object, so callers need no imports from this server
     * version.
     */
    @Override
    public Object getHandle()
    {
        return npcPlayer;
    }

    @Override
    public void show(Player player)
    {
        // The three spawn packets are sent together, in the order of the array.
        PacketHelper.sendPackets(player, createSpawnPackets());
        // Drops the NPC from the tab list shortly after it has spawned.
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npcPlayer)), 2L);
        // The team setup runs on the viewer's own scoreboard, so the name tag is hidden only for
        // viewers that have gone through show.
        Scoreboard scoreboard = player.getScoreboard();

        Team team = scoreboard.getTeam(npcGroup);
        // An existing team is reused, so repeated show calls never register a second team named
        // npcGroup.
        if (team == null) team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        // Team entries are names, so this single entry covers every actor built by this class,
        // since all of them share the name ca_wardrobe.
        team.addEntry("ca_wardrobe");
    }

    /**
     * The order of the array matters: the player-info packet comes before the spawn packet for the
     * same profile, and metadata comes last so it applies to an entity that has already spawned.
     */
    private Packet[] createSpawnPackets()
    {
        final PacketPlayOutNamedEntitySpawn namedSpawn = new PacketPlayOutNamedEntitySpawn(npcPlayer);
        final PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(this.entityId, npcPlayer.ai(), true);
        final PacketPlayOutPlayerInfo listAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, npcPlayer);

        return new Packet[]{listAdd, namedSpawn, meta};
    }

    @Override
    public void hide(Player player)
    {
        // Destroys the NPC by entityId, then sends the same player-info packet that show schedules
        // after spawning.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(new int[]{entityId}));
        PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npcPlayer));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        // Updates server-side state first, so packets built later from npcPlayer, such as a
        // teleport, agree with the angle sent here.
        npcPlayer.o(yaw);
        npcPlayer.l(yaw);
        // ReflectionUtils.toAngleByte converts the float angle into the byte form the packet
        // carries.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(this.npcPlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float yaw)
    {
        npcPlayer.m(yaw);
        npcPlayer.o(yaw);
        // Only the first angle comes from the argument; the second is read back from npcPlayer
        // through do_().
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook(this.entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(npcPlayer.do_()), true));
    }

    @Override
    public void sendTeleport(Player player)
    {
        // The packet is built from npcPlayer's current state, so it carries whatever moveTo and
        // the angle setters last wrote.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(npcPlayer));
    }

    @Override
    public void setItem(Player player, ItemStack bukkitItem)
    {
        // Sent only to this viewer: a list with a single entry pairing slot EnumItemSlot.f with
        // the item converted by CraftItemStack.asNMSCopy.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(this.entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))));
    }

    @Override
    public void sendAnimation(Player player)
    {
        // Sends animation number 0 for the NPC, to this viewer only.
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(npcPlayer, 0));
    }
}
