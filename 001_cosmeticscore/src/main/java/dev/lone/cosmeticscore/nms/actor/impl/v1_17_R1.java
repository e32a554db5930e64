/*
 * Builds, for one player, a packet-only NPC copy of that player as an EntityPlayer that is never
 * added to a world. The constructor gives it a random UUID and the name ca_wardrobe, and copies
 * the player's skin properties, position, rotation and skin-part flags. setYaw, setBodyYaw and
 * moveTo change only the NPC's fields. show, hide, setItem, sendAnimation and the send* methods
 * send packets to the single viewer passed in, so a field change becomes visible only through a
 * packet built afterwards, such as sendTeleport. Members such as aX, m, e and f are used as they
 * stand.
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
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_17_R1 extends CosmeticActor
{
    /**
     * Looked up once, when the class loads; if the lookup throws, the error is logged and this
     * stays null.
     */
    static DataWatcherObject skinPartsWatcher = null;
    static
    {
        try
        {
            // Takes the DataWatcherObject field of EntityHuman that getFieldByType returns for
            // index 2, used as the skin-parts key; it is static, so it is read with a null target.
            final Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null) throw new NullPointerException();

            skinPartsWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    EntityPlayer npcPlayer;

    public v1_17_R1(Player player)
    {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();

        GameProfile profile = nms.getProfile();
        // A new random UUID keeps the NPC apart from the real player; the fixed name is what
        // show() adds to the name-tag team.
        GameProfile wardrobeProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Copying the profile properties carries the player's skin texture over.
        profile.getProperties().forEach((key, prop) -> wardrobeProfile.getProperties().put(key, prop));

        // This EntityPlayer constructor takes only server, world and profile.
        this.npcPlayer = new EntityPlayer(
                ((CraftServer) Bukkit.getServer()).getHandle().getServer(),
                ((CraftWorld) player.getWorld()).getHandle(),
                wardrobeProfile
        );
        // Stored in the inherited entityId, which the metadata, look, destroy and equipment
        // packets address.
        this.entityId = npcPlayer.getId();
        Location location = player.getLocation();

        npcPlayer.setPosition(location.getX(), location.getY(), location.getZ());
        npcPlayer.setYRot(nms.getYRot());
        npcPlayer.m(nms.aX);
        npcPlayer.setHeadRotation(nms.getHeadRotation());

        // Copies the player's skin-part byte, so the NPC shows the same skin layers.
        npcPlayer.getDataWatcher().set(skinPartsWatcher, (Byte) nms.getDataWatcher().get(skinPartsWatcher));
    }

    @Override
    public void setYaw(float angle)
    {
        // aX is the value getYaw reads back; all the other angle fields, the head rotation and the
        // Y rotation are set to the same angle.
        npcPlayer.aX = angle;
        npcPlayer.aY = angle;
        npcPlayer.m(angle);
        npcPlayer.aZ = angle;
        npcPlayer.ba = angle;
        npcPlayer.setHeadRotation(angle);
        npcPlayer.setYRot(angle);
    }

    @Override
    public float getYaw()
    {
        return npcPlayer.aX;
    }

    @Override
    public float getHeadYaw()
    {
        return npcPlayer.getHeadRotation();
    }

    @Override
    public void setBodyYaw(Player player, float yaw)
    {
        // Changes only the NPC's fields; no packet is sent here.
        npcPlayer.aZ = yaw;
        npcPlayer.ba = yaw;
        npcPlayer.setHeadRotation(yaw);
    }

    @Override
    public void moveTo(Location location)
    {
        // Changes only the server-side position; sendTeleport must follow for a viewer to see the
        // move.
        npcPlayer.setPosition(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Position getData()
    {
        // The b, c and d components of the position vector are passed as x, y and z, in that
        // order.
        return new Position(npcPlayer.getPositionVector().b, npcPlayer.getPositionVector().c, npcPlayer.getPositionVector().d);
    }

    @Override
    public Entity getEntity()
    {
        // Marks the NPC valid on every call before handing out its Bukkit wrapper, although it was
        // never added to a world.
        npcPlayer.valid = true;
        return npcPlayer.getBukkitEntity();
    }

    @Override
    public Object getHandle()
    {
        return npcPlayer;
    }

    @Override
    public void show(Player player)
    {
        // The list entry is sent before the spawn so the client has the profile and skin of the
        // player it spawns; the metadata then applies the skin parts.
        PacketHelper.sendPackets(player, createSpawnPackets());
        // Drops the NPC from the tab list shortly after it has spawned.
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npcPlayer)), 2L);
        Scoreboard scoreboard = player.getScoreboard();

        // The team lives on the viewer's scoreboard and is created only on first use; the NPC's
        // name tag is hidden for every player sharing that scoreboard.
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null) team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets()
    {
        final PacketPlayOutNamedEntitySpawn namedSpawn = new PacketPlayOutNamedEntitySpawn(npcPlayer);
        // true sends every watched value, so the copied skin-part byte arrives with the spawn.
        final PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(this.entityId, npcPlayer.getDataWatcher(), true);
        // Action a adds the list entry; action e, used by hide() and by the delayed task in
        // show(), removes it.
        final PacketPlayOutPlayerInfo listAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, npcPlayer);

        return new Packet[]{listAdd, namedSpawn, meta};
    }

    @Override
    public void hide(Player player)
    {
        // The destroy packet takes an array of ids; only this NPC's id is in it.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(new int[]{entityId}));
        // Also removes the list entry, in case the delayed removal from show() has not run yet.
        PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npcPlayer));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        npcPlayer.setYRot(yaw);
        npcPlayer.setHeadRotation(yaw);
        // Sends only the head rotation; turning the body for the viewer takes sendLook.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(this.npcPlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float yaw)
    {
        npcPlayer.m(yaw);
        npcPlayer.setYRot(yaw);
        // Keeps the current pitch and sends the NPC as on the ground; the position does not
        // change.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook(this.entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(npcPlayer.getXRot()), true));
    }

    @Override
    public void sendTeleport(Player player)
    {
        // Built from the NPC's current position and rotation, so moveTo or the rotation setters
        // must come first.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(npcPlayer));
    }

    @Override
    public void setItem(Player player, ItemStack bukkitItem)
    {
        // Sent to this viewer only, in slot f; nothing is stored on the NPC, so a later show()
        // spawns it without the item.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(this.entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))));
    }

    @Override
    public void sendAnimation(Player player)
    {
        // Animation 0 is the main-arm swing.
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(npcPlayer, 0));
    }
}
