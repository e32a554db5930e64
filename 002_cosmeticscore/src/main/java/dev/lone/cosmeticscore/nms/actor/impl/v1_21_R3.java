/*
 * Builds a packet-only copy of a player that individual viewers can see. The constructor creates a
 * server player object, which this class never adds to the world, and seeds it with the source
 * player's profile properties, position, rotations and model-customization data. show sends info,
 * spawn and metadata packets, removes the info entry two ticks later, and hides the shared
 * "ca_wardrobe" nametag through a scoreboard team. The other methods update the fake's in-memory
 * state and send single packets to the given viewer, and hide destroys the entity.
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
import org.bukkit.craftbukkit.v1_21_R3.CraftServer;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_21_R3 extends CosmeticActor {
    /**
     * Filled once per class load by the static block and shared by all instances; it stays null if
     * the lookup fails, and that failure is only logged.
     */
    static DataWatcherObject modelCustomizationAccessor = null;

    static {
        try {
            // The field is matched by type, with index 2, rather than by name. It is read with a
            // null instance because it is static, and a missing match is thrown as an exception so
            // that both failures reach the same log call.
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            if (field == null) {
                throw new NullPointerException();
            }

            modelCustomizationAccessor = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e) {
            Log.error("Error getting EntityDataAccessor field of Player entity.", e);
        }
    }

    EntityPlayer fakePlayer;

    /**
     * Each actor gets a fresh random UUID, so several actors copied from one source never share a
     * profile id. All of them share the name "ca_wardrobe", which show adds to the hidden-nametag
     * team.
     */
    public v1_21_R3(Player bukkitPlayer) {
        EntityPlayer sp = ((CraftPlayer) bukkitPlayer).getHandle();
        GameProfile profile = sp.gh();

        GameProfile fakePlayerProfile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Only the properties are copied from the source profile, so the fake keeps its own UUID
        // and name.
        profile.getProperties().forEach((s, property) -> {
            fakePlayerProfile.getProperties().put(s, property);
        });

        // The fake is built on the source player's world handle, so the coordinates set below
        // refer to that world.
        this.fakePlayer = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) bukkitPlayer.getWorld()).getHandle(), fakePlayerProfile, sp.C());
        // Cached in the inherited entityId and used by hide, sendLook, setItem and the metadata
        // packet; the spawn and teleport packets call ar() directly.
        this.entityId = fakePlayer.ar();

        fakePlayer.f = sp.f;
        Location loc = bukkitPlayer.getLocation();
        // Only the coordinates come from the Location; the rotations are copied from the source
        // handle on the next lines.
        fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
        fakePlayer.v(sp.dL());
        fakePlayer.r(sp.aX);
        fakePlayer.q(sp.cA());
        // Copies the value stored under the shared accessor from the source's data into the
        // fake's, so the metadata packet in createSpawnPackets carries it too.
        fakePlayer.au().a(modelCustomizationAccessor, sp.au().a(modelCustomizationAccessor));
    }

    @Override
    public void setYaw(float yaw) {
        fakePlayer.aX = yaw;
        fakePlayer.aY = yaw;
        fakePlayer.r(yaw);
        fakePlayer.aZ = yaw;
        fakePlayer.ba = yaw;
        fakePlayer.q(yaw);
        fakePlayer.v(yaw);
    }

    @Override
    public float getYaw() {
        return fakePlayer.aX;
    }

    @Override
    public float getHeadYaw() {
        return fakePlayer.cA();
    }

    @Override
    public void setBodyYaw(Player player, float bodyYaw) {
        // Repeats only the second half of setYaw's writes (aZ, ba and q). aX is left untouched, so
        // getYaw still returns the earlier yaw, and nothing is sent.
        fakePlayer.aZ = bodyYaw;
        fakePlayer.ba = bodyYaw;
        fakePlayer.q(bodyYaw);
    }

    @Override
    public void moveTo(Location loc) {
        fakePlayer.a_(loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public Position getData() {
        return new Position(fakePlayer.dt().d, fakePlayer.dt().e, fakePlayer.dt().f);
    }

    @Override
    public LivingEntity getEntity() {
        // Mark the client-side player as valid before handing out its Bukkit wrapper.
        fakePlayer.valid = true;
        return fakePlayer.getBukkitEntity();
    }

    @Override
    public Object getHandle() {
        return fakePlayer;
    }

    @Override
    public void show(Player player) {
        // The info update comes first in the array because a client renders a spawned player
        // entity only when it already knows that player's profile.
        PacketHelper.sendPackets(player, createSpawnPackets());
        // Two ticks later the info entry is removed, which drops the fake from the viewer's tab
        // list while the spawned entity stays visible; the lambda captures player and fakePlayer,
        // so it runs even if hide came first.
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gh().getId()))), 2L);
        Scoreboard scoreboard = player.getScoreboard();
        // Reuses the viewer's npcGroup team, or registers it the first time. Its entry matches the
        // fake profile's name, so one entry hides the nametag of every actor this viewer is shown.
        Team team = scoreboard.getTeam(npcGroup);
        if (team == null) {
            team = scoreboard.registerNewTeam(npcGroup);
        }
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets() {
        // Every value is read when the packet is built, so moves and rotations applied before show
        // appear in the spawn.
        PacketPlayOutSpawnEntity spawnPlayerPacket = new PacketPlayOutSpawnEntity(fakePlayer.ar(), fakePlayer.cG(), fakePlayer.dt().d,
                fakePlayer.dt().e,
                fakePlayer.dt().f,
                fakePlayer.dN(),
                fakePlayer.dL(),
                fakePlayer.aq(),
                0,
                fakePlayer.dy(),
                fakePlayer.aZ);

        PacketPlayOutEntityMetadata playerMetadataPacket = new PacketPlayOutEntityMetadata(this.entityId, fakePlayer.au().c());

        ClientboundPlayerInfoUpdatePacket playerInfoPacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a,
                fakePlayer);
        return new Packet[]{playerInfoPacket, spawnPlayerPacket, playerMetadataPacket};
    }

    @Override
    public void hide(Player player) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(new int[]{this.entityId}));
        // Reverses show by destroying the entity first; this removal may repeat the one already
        // sent by show's delayed task.
        PacketHelper.sendRawPacket(player, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.gh().getId())));
    }

    @Override
    public void sendHeadRotation(Player player, float headRot) {
        // The fake's state is updated before sending, so a later spawn matches this rotation. The
        // protocol carries angles as one byte of 256 steps per turn, so 90 degrees becomes 64.
        fakePlayer.v(headRot);
        fakePlayer.q(headRot);
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(fakePlayer, ReflectionUtils.toAngleByte(headRot)));
    }

    @Override
    public void sendLook(Player player, float yaw) {
        fakePlayer.r(yaw);
        fakePlayer.v(yaw);
        // The new yaw is sent together with the current dN() value as the second angle and the
        // final flag set to true; the position does not change.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntity.PacketPlayOutEntityLook(this.entityId, ReflectionUtils.toAngleByte(yaw), ReflectionUtils.toAngleByte(fakePlayer.dN()), true));
    }

    @Override
    public void sendTeleport(Player player) {
        // Position and rotation are captured from the fake's current state, and the empty relative
        // set makes the client place the entity absolutely rather than offset it.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityTeleport(fakePlayer.ar(),
                PositionMoveRotation.a(fakePlayer),
                Set.of(),
                fakePlayer.aD));
    }

    @Override
    public void setItem(Player player, ItemStack itemStack) {
        // Sends a copy of the Bukkit stack in slot EnumItemSlot.f to this viewer only; the fake's
        // own equipment is not set here.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendAnimation(Player player) {
        // Sends animation 0 for the fake to this viewer only and changes no server-side state.
        PacketHelper.sendRawPacket(player, new PacketPlayOutAnimation(fakePlayer, 0));
    }
}
