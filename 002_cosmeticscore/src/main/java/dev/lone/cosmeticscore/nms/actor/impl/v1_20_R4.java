/*
 * Builds the wardrobe mannequin as a server-side player entity. It copies the real player's
 * profile properties, position, rotations and one data-watcher value, then shows, turns, moves and
 * dresses the entity only through packets sent to a chosen viewer. The static block looks up the
 * data-watcher key once by reflection, and the constructor uses it to copy the value across. A
 * viewer must receive show before the other packet methods, since they refer to an entity the
 * client learns of only from the spawn packets; hide reverses show.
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
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_20_R4 extends CosmeticActor
{
    /**
     * Stays null if the lookup below fails; the error is logged and the class still loads.
     */
    static net.minecraft.network.syncher.DataWatcherObject skinPartsAccessor = null;

    static
    {
        try
        {
            // Index 2 selects the third DataWatcherObject-typed field of EntityHuman; it is read
            // with a null instance, so the field must be static.
            Field field =  ReflectionUtils.getFieldByType(EntityHuman.class, net.minecraft.network.syncher.DataWatcherObject.class, 2);
            if(field == null)
            {
                // Makes a missing field go through the catch below and get logged like any other
                // lookup failure.
                throw new NullPointerException();
            }
            skinPartsAccessor = (net.minecraft.network.syncher.DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting EntityDataAccessor field of Player entity.", e);
        }
    }

    public v1_20_R4(Player bukkitPlayer)
    {
        EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        GameProfile oldProfile = player.gb();

        // The random UUID keeps the mannequin's profile apart from the real one, while the copied
        // properties carry over the real profile's data; the name is the entry show adds to the
        // team.
        GameProfile gameProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        oldProfile.getProperties().forEach((s, property) ->
        {
            gameProfile.getProperties().put(s, property);
        });

        fakePlayer = new EntityPlayer(
                ((CraftServer)Bukkit.getServer()).getHandle().b(),
                ((CraftWorld)bukkitPlayer.getWorld()).getHandle(),
                gameProfile,
                player.B());

        // entityId comes from the new entity, so every packet for the mannequin uses its own id,
        // not the real player's.
        entityId = fakePlayer.al();

        fakePlayer.c = player.c;
        Location loc = bukkitPlayer.getLocation();
        fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
        fakePlayer.r(player.dF());

        fakePlayer.o(player.aY);
        fakePlayer.n(player.cs());

        // Copies the real player's value under skinPartsAccessor into the fake player's data
        // watcher so the two match.
        fakePlayer.ap().a(skinPartsAccessor, player.ap().a(skinPartsAccessor));
    }

    EntityPlayer fakePlayer;


    /**
     * Writes the same yaw into every rotation field and setter that the constructor, setBodyYaw,
     * sendLook and sendHeadRotation touch, so they all agree afterwards; nothing is sent until a
     * packet method runs.
     */
    @Override
    public void setYaw(float yaw)
    {
        fakePlayer.aY = yaw;
        fakePlayer.aZ = yaw;

        fakePlayer.o(yaw);

        fakePlayer.ba = yaw;
        fakePlayer.bb = yaw;
        fakePlayer.n(yaw);

        fakePlayer.r(yaw);
    }

    @Override
    public float getYaw()
    {
        return fakePlayer.aY;
    }

    @Override
    public float getHeadYaw()
    {
        return fakePlayer.cs();
    }

    /**
     * Changes only ba, bb and n and leaves aY, so getYaw still returns the earlier yaw.
     */
    @Override
    public void setBodyYaw(Player player, float yaw)
    {
        fakePlayer.ba = yaw;
        fakePlayer.bb = yaw;
        fakePlayer.n(yaw);
    }

    @Override
    public void moveTo(Location loc)
    {
        // Moves only the server-side entity; a viewer sees the new position after sendTeleport.
        this.fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public Position getData()
    {
        return new Position(fakePlayer.dn().c,
                fakePlayer.dn().d,
                fakePlayer.dn().e
        );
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
    public void show(Player player)
    {
        // The info-update packet comes first in the array because a client needs a player's
        // profile entry before it can spawn that player entity.
        PacketHelper.sendPackets(player, createSpawnPackets());

        // Drops the fake player's tab list entry again shortly after spawning
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(this.fakePlayer.gb().getId()))), 2L);
        // Hides the mannequin's nametag for this viewer: the npcGroup team is reused if the
        // viewer's scoreboard already has it, and the entry is the profile name ca_wardrobe, so
        // one entry covers every mannequin this class creates.
        Scoreboard scoreboard = player.getScoreboard();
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
        PacketPlayOutSpawnEntity spawnEntity = new PacketPlayOutSpawnEntity(fakePlayer);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, fakePlayer.ap().c());
        ClientboundPlayerInfoUpdatePacket infoUpdatePacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, fakePlayer);
        return new Packet[]{infoUpdatePacket, spawnEntity, metadata};
    }

    @Override
    public void hide(Player player)
    {
        // The entity is destroyed before its tab entry is dropped; that entry may already be gone
        // through show's delayed removal.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(this.entityId));
        PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(this.fakePlayer.gb().getId())));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        fakePlayer.r(yaw);
        fakePlayer.n(yaw);
        // The entity's own rotation is updated before the packet is sent, so packets built later
        // from the entity agree with it.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(fakePlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float bodyYaw)
    {
        fakePlayer.o(bodyYaw);
        fakePlayer.r(bodyYaw);

        // Sends the body yaw with the entity's current pitch from dH() and the on-ground flag set
        // to true.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntity.PacketPlayOutEntityLook(
                        entityId,
                        ReflectionUtils.toAngleByte(bodyYaw),
                        ReflectionUtils.toAngleByte(this.fakePlayer.dH()),
                        true
                )
        );
    }

    @Override
    public void sendTeleport(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(fakePlayer));
    }

    @Override
    public void setItem(Player player, ItemStack itemStack)
    {
        // Only this viewer sees the item: the stack is converted with asNMSCopy, and the fake
        // player's own equipment is not set.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(
                        this.entityId,
                        List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))
                )
        );
    }

    @Override
    public void sendAnimation(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(fakePlayer, 0));
    }
}
