/*
 * Builds an in-memory copy of a real player and shows it to single viewers through packets,
 * copying the real player's profile properties, position, rotation and one data watcher value. The
 * state-setting methods change only the copy. show, hide and the send methods build packets from
 * that state for one viewer. Profile properties go through a fresh Guava multimap wrapped in a new
 * PropertyMap. The data watcher key is read from Avatar.t directly, with no reflective lookup.
 */
package dev.lone.cosmeticscore.nms.actor.impl;

import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Scheduler;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.actor.CosmeticActor;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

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
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.PositionMoveRotation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R6.CraftServer;
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_21_R6 extends CosmeticActor
{
    /**
     * The copy that every method reads and mutates. It is assigned only in the constructor.
     */
    EntityPlayer fakePlayer;

    public v1_21_R6(Player player)
    {
        EntityPlayer realPlayer = ((CraftPlayer) player).getHandle();
        GameProfile realProfile = realPlayer.gz();
        // Gathers the properties into a new multimap, so the new PropertyMap does not share the
        // real profile's map. The fixed name matches the scoreboard entry that show adds.
        ArrayListMultimap<String, Property> properties = ArrayListMultimap.create();
        realProfile.properties().forEach(properties::put);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "ca_wardrobe", new PropertyMap(properties));

        fakePlayer = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) player.getWorld()).getHandle(), profile, realPlayer.E());
        // Taken once from the copy. The metadata, destroy, look and equipment packets all address
        // the entity by this id.
        entityId = fakePlayer.az();
        fakePlayer.g = realPlayer.g;
        Location loc = player.getLocation();
        // Only the coordinates are applied; the location's yaw and pitch are ignored in favour of
        // the real player's values below.
        fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
        fakePlayer.v(realPlayer.dX());
        fakePlayer.s(realPlayer.bB);
        fakePlayer.r(realPlayer.cN());
        // Copies the real player's value for Avatar.t, so the metadata packet in
        // createSpawnPackets carries the same value.
        fakePlayer.aC().a(Avatar.t, realPlayer.aC().a(Avatar.t));
    }

    @Override
    public void setYaw(float yaw)
    {
        // Writes the angle into bB, bC, bD and bE and through s, r and v. getYaw reads bB back,
        // and setBodyYaw writes only the bD, bE and r subset.
        fakePlayer.bB = yaw;
        fakePlayer.bC = yaw;
        fakePlayer.s(yaw);

        fakePlayer.bD = yaw;
        fakePlayer.bE = yaw;
        fakePlayer.r(yaw);

        fakePlayer.v(yaw);
    }

    @Override
    public float getYaw()
    {
        return fakePlayer.bB;
    }

    @Override
    public float getHeadYaw()
    {
        return fakePlayer.cN();
    }

    @Override
    public void setBodyYaw(Player to, float yaw)
    {
        // to is unused and no packet is sent. The spawn packet's last argument is bD, so the value
        // shows on the next show.
        fakePlayer.bD = yaw;
        fakePlayer.bE = yaw;
        fakePlayer.r(yaw);
    }

    @Override
    public void moveTo(Location to)
    {
        // Only the copy moves; viewers need sendTeleport, which reads the position from the copy.
        fakePlayer.a_(to.getX(), to.getY(), to.getZ());
    }

    @Override
    public Position getData()
    {
        // Reads the g, h and i fields of dD(), the same coordinates the spawn packet uses.
        return new Position(fakePlayer.dD().g, fakePlayer.dD().h, fakePlayer.dD().i);
    }

    @Override
    public LivingEntity getEntity()
    {
        // Sets the public valid flag before returning the Bukkit wrapper; this class never clears
        // it.
        fakePlayer.valid = true;
        return fakePlayer.getBukkitEntity();
    }

    @Override
    public Object getHandle()
    {
        return fakePlayer;
    }

    @Override
    public void show(Player to)
    {
        // Sends info-add, spawn and metadata to this one viewer, then schedules the removal of the
        // tab entry with a 2L delay.
        PacketHelper.sendPackets(to, createSpawnPackets());
        // Drop the fake player from the tab list shortly after spawning it
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gz().id()))), 2L);
        // The team is on the viewer's own scoreboard. It is created on first use and reused
        // afterwards, and the same fixed name is added each time.
        Scoreboard scoreboard = to.getScoreboard();
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null)
        {
            team = scoreboard.registerNewTeam(npcGroup);
        }
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets()
    {
        PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(
                fakePlayer.az(), fakePlayer.cT(), fakePlayer.dD().g,
                fakePlayer.dD().h,   fakePlayer.dD().i,
                fakePlayer.dZ(), fakePlayer.dX(),
                fakePlayer.ax(), 0 , fakePlayer.dI(), fakePlayer.bD);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, fakePlayer.aC().c());
        ClientboundPlayerInfoUpdatePacket add = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, fakePlayer);
        // The profile entry goes first so the client can resolve the player before the spawn.
        // Metadata follows the spawn so that the entity already exists.
        return new Packet[]{add, spawn, metadata};
    }

    @Override
    public void hide(Player to)
    {
        // Destroys the entity, then removes the tab entry by the id of the profile returned by
        // gz(). The team entry stays.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityDestroy(new int[]{entityId}));
        PacketHelper.sendRawPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gz().id())));
    }

    @Override
    public void sendHeadRotation(Player to, float yaw)
    {
        // Updates the copy first so that later spawn and teleport packets match what the viewer
        // was sent.
        fakePlayer.v(yaw);
        fakePlayer.r(yaw);
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityHeadRotation(fakePlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player to, float yaw)
    {
        fakePlayer.s(yaw);
        fakePlayer.v(yaw);
        // Pitch is read back from dZ(), so only the yaw changes. true is the on-ground flag.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(fakePlayer.dZ()), true));
    }

    @Override
    public void sendTeleport(Player to)
    {
        // Absolute values read from the copy, with no relative flags.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityTeleport(fakePlayer.az(), PositionMoveRotation.a(fakePlayer), Set.of(), fakePlayer.bc));
    }

    @Override
    public void setItem(Player to, ItemStack itemStack)
    {
        // A single slot entry for EnumItemSlot.f; the copy's own equipment stays unchanged.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendAnimation(Player to)
    {
        // Fixed argument 0, sent to this viewer only.
        PacketHelper.sendRawPacket(to,
                new PacketPlayOutAnimation(fakePlayer, 0));
    }
}
