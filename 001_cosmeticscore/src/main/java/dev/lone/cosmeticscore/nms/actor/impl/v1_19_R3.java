/*
 * Builds a server-side player from an owner and makes it visible to single viewers through
 * packets. The constructor copies the owner's profile properties under a random UUID and the fixed
 * name ca_wardrobe, along with position, rotation and one data byte. The setters and moveTo only
 * change npc, and the send methods turn its current state into packets for one viewer. Call show
 * for a viewer first, because the other packets address entityId, which the client learns from the
 * spawn packet.
 */
package dev.lone.cosmeticscore.nms.actor.impl;

import com.mojang.authlib.GameProfile;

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
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_19_R3 extends CosmeticActor
{
    /**
     * Key of the player data entry that the constructor copies from owner to npc. The static block
     * sets it once and leaves it null if that lookup fails.
     */
    static DataWatcherObject skinPartsAccessor = null;
    EntityPlayer npc;

    static
    {
        try
        {
            // Found on EntityHuman by its type and the index 2 rather than by name. getFieldValue
            // is given no instance, so the value read is a static one shared by all players.
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null)
                throw new NullPointerException();
            skinPartsAccessor = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e)
        {
            Log.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    public v1_19_R3(Player player)
    {
        EntityPlayer nmsPlayer = ((org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer) player).getHandle();
        GameProfile gameprofile = nmsPlayer.fI();
        // The random UUID gives each actor its own tab-list identity. The fixed name has to match
        // the entry that show adds to the hidden-nametag team.
        GameProfile gameprofile2 = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        gameprofile.getProperties().forEach((s, property) -> gameprofile2.getProperties().put(s, property));

        npc = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) player.getWorld()).getHandle(), gameprofile2);
        entityId = npc.af();
        Location loc = player.getLocation();
        npc.e(loc.getX(), loc.getY(), loc.getZ());
        npc.f(nmsPlayer.dw());
        npc.s(nmsPlayer.aT);
        npc.r(nmsPlayer.ck());

        //Add second layer of skin
        npc.aj().b(skinPartsAccessor, (Byte) nmsPlayer.aj().a(skinPartsAccessor));
    }

    /**
     * Writes one angle into four fields and three setters of npc so that they all agree. Nothing
     * is sent until a send method builds a packet from npc.
     */
    @Override
    public void setYaw(float f)
    {
        npc.aT = f;
        npc.aU = f;
        npc.s(f);
        npc.aV = f;
        npc.aW = f;
        npc.r(f);
        npc.f(f);
    }

    @Override
    public float getYaw()
    {
        return npc.aT;
    }

    @Override
    public float getHeadYaw()
    {
        return npc.ck();
    }

    /**
     * Touches only aV, aW and r, which are a subset of what setYaw writes, so getYaw still returns
     * the earlier aT.
     */
    @Override
    public void setBodyYaw(Player player, float f)
    {
        //ONLY HEAD
        npc.aV = f;
        npc.aW = f;
        npc.r(f);
    }

    @Override
    public void moveTo(Location to)
    {
        // Moves only the server-side npc. Viewers see the new place after sendTeleport, which
        // reads these coordinates.
        npc.e(to.getX(), to.getY(), to.getZ());
    }

    /**
     * @return Position of the npc
     */
    @Override
    public Position getData()
    {
        return new Position(npc.de().c, npc.de().d, npc.de().e);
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
    public void show(Player p)
    {
        // Sent in the order that buildSpawnPackets returns, with tab-list info first, so the
        // client has the profile and its skin before the player spawn arrives.
        PacketHelper.sendPackets(p, buildSpawnPackets());

        //Remove the npc from the tab list two ticks later
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(p, new ClientboundPlayerInfoRemovePacket(List.of(npc.fI().getId()))), 2L);

        //Hides the npc nametag
        Scoreboard scoreboard = p.getScoreboard();
        // Looked up by the inherited npcGroup name on this viewer's scoreboard and created on
        // first use, so repeated show calls reuse the same team.
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null) team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        // Team entries for players are names, and every actor of this class shares this profile
        // name, so this one entry covers all of them.
        team.addEntry("ca_wardrobe");
    }

    private Packet[] buildSpawnPackets()
    {
        PacketPlayOutNamedEntitySpawn packetPlayOutNamedEntitySpawn = new PacketPlayOutNamedEntitySpawn(npc);
        // Built from the same data holder that the constructor wrote the copied byte into, so the
        // viewer receives that value.
        PacketPlayOutEntityMetadata mdpacket = new PacketPlayOutEntityMetadata(entityId, npc.aj().c());
        ClientboundPlayerInfoUpdatePacket info = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, npc);
        return new Packet[]{info, packetPlayOutNamedEntitySpawn, mdpacket};
    }

    @Override
    public void hide(Player p)
    {
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityDestroy(entityId));
        PacketHelper.sendRawPacket(p, new ClientboundPlayerInfoRemovePacket(List.of(npc.fI().getId())));
    }

    @Override
    public void sendHeadRotation(Player p, float f)
    {
        npc.f(f);
        npc.r(f);

        PacketPlayOutEntityHeadRotation headrotation = new PacketPlayOutEntityHeadRotation(npc, ReflectionUtils.toAngleByte(f));
        PacketHelper.sendRawPacket(p, headrotation);
    }

    @Override
    public void sendLook(Player p, float f)
    {
        this.npc.s(f);
        this.npc.f(f);

        // Yaw comes from the argument, the second angle comes from npc's dy(), and true is the
        // on-ground flag.
        final PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId, ReflectionUtils.toAngleByte(f), ReflectionUtils.toAngleByte(npc.dy()), true);
        PacketHelper.sendRawPacket(p, look);
    }

    @Override
    public void sendTeleport(Player p)
    {
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityTeleport(npc));
    }

    @Override
    public void setItem(Player p, org.bukkit.inventory.ItemStack item)
    {
        // A one-entry list changes only the EnumItemSlot.f slot, for this viewer only. asNMSCopy
        // converts the item, so later edits to the Bukkit stack are not sent.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(entityId, List.of(new com.mojang.datafixers.util.Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendAnimation(Player p)
    {
        PacketHelper.sendRawPacket(p, new PacketPlayOutAnimation(npc, 0));
    }
}
