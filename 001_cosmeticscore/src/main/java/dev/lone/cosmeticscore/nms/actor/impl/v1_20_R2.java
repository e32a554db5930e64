/*
 * Makes a player object from an owner and displays it to individual viewers purely through packets
 * built from it. The constructor gives it a profile with a random UUID, the name ca_wardrobe and
 * the owner's profile properties, then copies the owner's c value, coordinates, rotation and one
 * data byte. setYaw, setBodyYaw and moveTo only change npc, and the send methods turn npc's state
 * at call time into packets for one viewer. show must come first for each viewer, because the
 * other packets refer to entityId, which the client learns from the spawn.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_20_R2 extends CosmeticActor
{
    /**
     * Key of the data entry copied from owner to npc in the constructor. It is filled once by the
     * static block and remains null when that block fails.
     */
    static DataWatcherObject modelCustomisationAccessor = null;

    static
    {
        try
        {
            // Located on EntityHuman by type and the index 2 instead of by name. The null instance
            // passed to getFieldValue means a static field is read.
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null) throw new NullPointerException();
            modelCustomisationAccessor = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e)
        {
            Log.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    EntityPlayer npc;

    public v1_20_R2(Player owner)
    {
        EntityPlayer p = ((CraftPlayer) owner).getHandle();
        GameProfile original = p.fQ();
        // The random UUID keeps each actor's tab entry separate. The shared fixed name is what
        // show registers in the hidden-nametag team.
        GameProfile newGameProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        original.getProperties().forEach((s, property) ->
                newGameProfile.getProperties().put(s, property));

        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getHandle().b();
        WorldServer nmsWorld = ((CraftWorld) owner.getWorld()).getHandle();
        npc = new EntityPlayer(server, nmsWorld, newGameProfile, p.z());

        // entityId is cached here for the metadata, look, equipment and destroy packets, which
        // address the entity by id rather than by npc.
        this.entityId = npc.ah();

        npc.c = p.c;

        Location l = owner.getLocation();

        npc.e(l.getX(), l.getY(), l.getZ());

        npc.r(p.dB()); //set HEAD YAW
        npc.o(p.aU); //set BODY YAW
        npc.n(p.co()); //set PITCH

        //dressup
        npc.al().b(modelCustomisationAccessor,
                (Byte) p.al().b(modelCustomisationAccessor)
        );
    }

    /**
     * Sets the same yaw into four fields and three setters of npc and sends nothing. The next
     * packet built from npc carries it.
     */
    @Override
    public void setYaw(float yaw)
    {
        npc.aU = yaw; //set BODY YAW
        npc.aV = yaw; //set prev
        npc.o(yaw);

        npc.aW = yaw; //set HEAD YAW
        npc.aX = yaw; //set prev
        npc.n(yaw);
        npc.r(yaw);
    }

    @Override
    public float getYaw()
    {
        return this.npc.aU;
    }

    @Override
    public float getHeadYaw()
    {
        return this.npc.co();
    }

    @Override
    public void setBodyYaw(Player receiver, float yaw)
    {
        // Only aW, aX and n change, so getYaw, which reads aU, still reports the old angle.
        npc.aW = yaw; //set HEAD YAW
        npc.aX = yaw; //set prev
        npc.n(yaw);
    }

    @Override
    public void moveTo(Location location)
    {
        // Only the server-side npc moves. Viewers see the change after sendTeleport, which reads
        // the current coordinates.
        npc.e(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Position getData()
    {
        return new Position(npc.dj().c, npc.dj().d, npc.dj().e);
    }

    @Override
    public Entity getEntity()
    {
        npc.valid = true;
        return npc.getBukkitEntity();
    }

    @Override
    public Object getHandle()
    {
        return npc;
    }

    @Override
    public void show(Player player)
    {
        //send player info, spawn and metadata packets for the npc
        PacketHelper.sendPackets(player, buildSpawnPackets());

        //remove npc from tablist shortly after spawning
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player,
                new ClientboundPlayerInfoRemovePacket(List.of(npc.fQ().getId()))), 2);

        Scoreboard scoreboard = player.getScoreboard();

        //hide the npc name
        Team playerTeam = scoreboard.getTeam(npcGroup);
        // The team is found by the inherited npcGroup name on the viewer's scoreboard and created
        // only when it is missing.
        if (playerTeam == null)
        {
            playerTeam = scoreboard.registerNewTeam(npcGroup);
        }
        playerTeam.setNameTagVisibility(NameTagVisibility.NEVER);
        // Entries for players are names, so one entry covers every actor here, since all of them
        // share this profile name.
        playerTeam.addEntry("ca_wardrobe");
    }

    private Packet[] buildSpawnPackets()
    {
        PacketPlayOutSpawnEntity a = new PacketPlayOutSpawnEntity(npc);
        // Uses the same data holder the constructor wrote the copied byte into, so that value
        // reaches the viewer with the spawn.
        PacketPlayOutEntityMetadata b = new PacketPlayOutEntityMetadata(entityId, npc.al().c());
        ClientboundPlayerInfoUpdatePacket c = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.a.a, npc
        );

        return new Packet[]{c, a, b};
    }

    @Override
    public void hide(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
        PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(npc.fQ().getId())));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        // npc is updated before sending so that later packets built from it agree with the angle
        // sent here.
        npc.r(yaw);
        npc.n(yaw);
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(npc, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float yaw)
    {
        npc.o(yaw);
        npc.r(yaw);
        // Yaw is the argument, the second angle is taken from npc's dD(), and true is the
        // on-ground flag.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook
                (entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(npc.dD()), true));
    }

    @Override
    public void sendTeleport(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(npc));
    }

    @Override
    public void setItem(Player player, ItemStack item)
    {
        // A one-entry list updates only the EnumItemSlot.f slot. asNMSCopy makes the stack that is
        // sent, so later edits to the Bukkit item are not sent.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))
        )));
    }

    @Override
    public void sendAnimation(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(npc, 0));
    }
}
