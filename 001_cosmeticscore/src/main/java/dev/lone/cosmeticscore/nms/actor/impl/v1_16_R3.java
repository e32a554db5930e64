/*
 * Builds, for one player, a copy of that player as a server-side EntityPlayer NPC that is never
 * added to a world and reaches clients only through packets. The constructor copies the player's
 * skin properties, position, rotation and skin-part flags into it under a random UUID and the
 * fixed name ca_wardrobe. setYaw, setBodyYaw and moveTo change only the NPC's fields. show, hide,
 * setItem, sendAnimation and the send* methods send packets to the single viewer passed in, so a
 * field change reaches a client only through a packet built afterwards, such as sendTeleport.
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

import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutAnimation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PlayerInteractManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_16_R3 extends CosmeticActor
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
            // index 2, used here as the skin-parts key; it is a static field, hence the null
            // target when reading it.
            final Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null) throw new NullPointerException();

            skinPartsWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting DataWatcherObject field of Player entity.");
            e.printStackTrace();
        }
    }

    EntityPlayer npcPlayer;

    public v1_16_R3(Player player)
    {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();

        GameProfile profile = nms.getProfile();
        // A new random UUID keeps the NPC apart from the real player, and the fixed name is the
        // entry show() adds to the team that hides name tags.
        GameProfile wardrobeProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Copying the profile properties carries the player's skin texture over to the NPC.
        profile.getProperties().forEach((key, prop) -> wardrobeProfile.getProperties().put(key, prop));

        this.npcPlayer = new EntityPlayer(
                ((CraftServer) Bukkit.getServer()).getHandle().getServer(),
                ((CraftWorld) player.getWorld()).getHandle(),
                wardrobeProfile,
                new PlayerInteractManager(((CraftWorld) player.getWorld()).getHandle())
        );
        // Stored in the inherited entityId, which the metadata, look, destroy and equipment
        // packets address.
        this.entityId = npcPlayer.getId();
        Location location = player.getLocation();

        npcPlayer.setPosition(location.getX(), location.getY(), location.getZ());
        npcPlayer.yaw = nms.yaw;
        npcPlayer.n(nms.aA);
        npcPlayer.setHeadRotation(nms.getHeadRotation());

        // Copies the player's skin-part byte, so the NPC shows the same skin layers as the player.
        npcPlayer.getDataWatcher().set(skinPartsWatcher, (Byte) nms.getDataWatcher().get(skinPartsWatcher));
    }

    @Override
    public void setYaw(float angle)
    {
        npcPlayer.aA = angle;
        npcPlayer.aB = angle;
        npcPlayer.aC = angle;
        npcPlayer.aD = angle;
        npcPlayer.setHeadRotation(angle);
        npcPlayer.yaw = angle;
    }

    @Override
    public float getYaw()
    {
        return npcPlayer.aA;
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
        npcPlayer.aC = yaw;
        npcPlayer.aD = yaw;
        npcPlayer.setHeadRotation(yaw);
    }

    @Override
    public void moveTo(Location location)
    {
        // Changes only the server-side position; sendTeleport must follow for a viewer to see the
        // move, since its packet is built from this position.
        npcPlayer.setPosition(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Position getData()
    {
        return new Position(npcPlayer.getPositionVector().x, npcPlayer.getPositionVector().y, npcPlayer.getPositionVector().z);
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
        // The list entry goes out before the spawn so the client knows the profile, and so the
        // skin, of the player being spawned; the metadata follows to apply the copied skin parts.
        PacketHelper.sendPackets(player, createSpawnPackets());
        // Drops the NPC from the tab list shortly after it has spawned.
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, npcPlayer)), 2L);
        Scoreboard scoreboard = player.getScoreboard();

        // The team lives on the viewer's scoreboard and is created only on first use; adding the
        // NPC's name hides its name tag for every player sharing that scoreboard.
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null) team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets()
    {
        final PacketPlayOutNamedEntitySpawn namedSpawn = new PacketPlayOutNamedEntitySpawn(npcPlayer);
        // true sends every watched value, not only changed ones, so the skin-part byte arrives
        // with the spawn.
        final PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(this.entityId, npcPlayer.getDataWatcher(), true);
        final PacketPlayOutPlayerInfo listAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, npcPlayer);

        return new Packet[]{listAdd, namedSpawn, meta};
    }

    @Override
    public void hide(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
        // Also removes the list entry, in case the delayed removal started by show() has not run
        // yet.
        PacketHelper.sendRawPacket(player, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, npcPlayer));
    }

    @Override
    public void sendHeadRotation(Player player, float yaw)
    {
        npcPlayer.yaw = yaw;
        npcPlayer.setHeadRotation(yaw);
        // Sends only the head rotation; turning the body for the viewer takes sendLook.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(this.npcPlayer, ReflectionUtils.toAngleByte(yaw)));
    }

    @Override
    public void sendLook(Player player, float yaw)
    {
        npcPlayer.n(yaw);
        npcPlayer.yaw = yaw;
        // Keeps the current pitch and sends the NPC as on the ground; only the look changes, not
        // the position.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook(this.entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(npcPlayer.pitch), true));
    }

    @Override
    public void sendTeleport(Player player)
    {
        // The packet is built from the NPC's current position and rotation, so moveTo or the
        // rotation setters must be called first.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(npcPlayer));
    }

    @Override
    public void setItem(Player player, ItemStack bukkitItem)
    {
        // Sends the item to this viewer only, as the NPC's head slot; nothing is stored on the
        // NPC, so a later show() spawns it without the item.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(this.entityId, List.of(new Pair<>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(bukkitItem)))));
    }

    @Override
    public void sendAnimation(Player player)
    {
        // Animation 0 is the main-arm swing.
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(npcPlayer, 0));
    }
}
