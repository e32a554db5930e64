/*
 * Builds the wardrobe mannequin as a server-side player entity that has a random UUID, the name
 * ca_wardrobe, and the real player's profile properties, position, rotations and one data-watcher
 * value. Once built, the mannequin is shown, turned, moved and dressed only through packets sent
 * to one viewer at a time. The static block finds the data-watcher key once by reflection for the
 * constructor to use. A viewer needs show before the other packet methods, and hide reverses it;
 * the setters change only server-side fields until a packet method sends them.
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
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R1.CraftServer;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_21_R1 extends CosmeticActor
{
    /**
     * Stays null if the lookup below fails; the error is logged and the class still loads.
     */
    static DataWatcherObject<Byte> skinPartsAccessor = null;
    static
    {
        try
        {
            // Third DataWatcherObject field declared by the player entity class
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null) throw new NullPointerException();
            // The field is read with a null instance, so it must be static; the unchecked cast
            // types the key as a Byte accessor.
            skinPartsAccessor = (DataWatcherObject<Byte>) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e)
        {
            Log.error("Error getting EntityDataAccessor field of Player entity.", e);
        }
    }

    EntityPlayer fakePlayer;

    public v1_21_R1(Player player)
    {
        EntityPlayer realPlayer = ((CraftPlayer) player).getHandle();
        GameProfile realProfile = realPlayer.fX();
        // The random UUID keeps the mannequin's profile apart from the real one; the name is the
        // entry show adds to the nametag team.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        realProfile.getProperties().forEach((s, property) -> profile.getProperties().put(s, property));

        fakePlayer = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) player.getWorld()).getHandle(), profile, realPlayer.C());
        // createSpawnPackets reads an() again for the spawn id, so the spawn and every later
        // packet that uses entityId refer to the same entity.
        entityId = fakePlayer.an();
        fakePlayer.c = realPlayer.c;
        Location loc = player.getLocation();
        fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
        fakePlayer.t(realPlayer.dE());
        fakePlayer.p(realPlayer.aY);
        fakePlayer.o(realPlayer.ct());
        // Copies the real player's value under skinPartsAccessor into the fake player's data
        // watcher so the two match.
        fakePlayer.ar().a(skinPartsAccessor, realPlayer.ar().a(skinPartsAccessor));
    }

    /**
     * Writes the same yaw into every rotation field and setter that the constructor, setBodyYaw,
     * sendLook and sendHeadRotation touch, so they all agree afterwards; nothing is sent here.
     */
    @Override
    public void setYaw(float yaw)
    {
        fakePlayer.aY = yaw;
        fakePlayer.aZ = yaw;
        fakePlayer.p(yaw);

        fakePlayer.ba = yaw;
        fakePlayer.bb = yaw;
        fakePlayer.o(yaw);

        fakePlayer.t(yaw);
    }

    @Override
    public float getYaw()
    {
        return fakePlayer.aY;
    }

    @Override
    public float getHeadYaw()
    {
        return fakePlayer.ct();
    }

    /**
     * Changes only ba, bb and o and leaves aY, so getYaw still returns the earlier yaw.
     */
    @Override
    public void setBodyYaw(Player to, float yaw)
    {
        fakePlayer.ba = yaw;
        fakePlayer.bb = yaw;
        fakePlayer.o(yaw);
    }

    @Override
    public void moveTo(Location to)
    {
        // Moves only the server-side entity; a viewer sees the new position after sendTeleport.
        fakePlayer.a_(to.getX(), to.getY(), to.getZ());
    }

    @Override
    public Position getData()
    {
        return new Position(fakePlayer.dm().c, fakePlayer.dm().d, fakePlayer.dm().e);
    }

    @Override
    public LivingEntity getEntity()
    {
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
        // The player-info packet leads the array because a client needs a player's profile entry
        // before it can spawn that player entity.
        PacketHelper.sendPackets(to, createSpawnPackets());
        // Drop the fake player from the tab list shortly after spawning it
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.fX().getId()))), 2L);
        // Hides the nametag for this viewer: the npcGroup team is reused if it already exists, and
        // the entry is the shared name ca_wardrobe, so one entry covers every mannequin this class
        // creates.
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
        // Built field by field from the entity: its own id, the coordinates from dm(), and ba as
        // the last argument, so a yaw set through setYaw or setBodyYaw is carried in the spawn.
        PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(
                fakePlayer.an(), fakePlayer.cz(), fakePlayer.dm().c,
                fakePlayer.dm().d,   fakePlayer.dm().e,
                fakePlayer.dG(), fakePlayer.dE(),
                fakePlayer.am(), 0 , fakePlayer.dr(), fakePlayer.ba);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, fakePlayer.ar().c());
        ClientboundPlayerInfoUpdatePacket add = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, fakePlayer);
        return new Packet[]{add, spawn, metadata};
    }

    @Override
    public void hide(Player to)
    {
        // The entity is destroyed before its tab entry is dropped; that entry may already be gone
        // through show's delayed removal.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityDestroy(new int[]{entityId}));
        PacketHelper.sendRawPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.fX().getId())));
    }

    @Override
    public void sendHeadRotation(Player to, float yaw)
    {
        fakePlayer.t(yaw);
        fakePlayer.o(yaw);
        // The entity's rotation is updated before the packet is sent, so packets built later from
        // the entity agree with it.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityHeadRotation(fakePlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player to, float yaw)
    {
        fakePlayer.p(yaw);
        fakePlayer.t(yaw);
        // The yaw is used for the body byte and dG() for the pitch, with the on-ground flag set to
        // true.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(fakePlayer.dG()), true));
    }

    @Override
    public void sendTeleport(Player to)
    {
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityTeleport(fakePlayer));
    }

    @Override
    public void setItem(Player to, ItemStack itemStack)
    {
        // Only this viewer sees the item: the stack is converted with asNMSCopy, and the fake
        // player's own equipment is not set.
        PacketHelper.sendRawPacket(to, new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendAnimation(Player to)
    {
        PacketHelper.sendRawPacket(to,
                new PacketPlayOutAnimation(fakePlayer, 0));
    }

}
