package dev.lone.cosmeticscore.nms.cliententity.player.impl;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.TaskScheduler;
import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.player.SingleClientPlayer;
import dev.lone.cosmeticscore.nms.packet.Packets;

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
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_20_R2 extends SingleClientPlayer
{
    static DataWatcherObject<Byte> skinPartsAccessor = null;

    /**
     * Runs once when the class loads. On failure the accessor stays null and only an error is
     * logged, so class loading still succeeds and the constructor's copy of the skin-part byte
     * then runs with a null accessor.
     */
    static
    {
        try
        {
            // Third DataWatcherObject field declared by the player entity class
            Field field = Nms.findFieldByTypeAndIndex(EntityHuman.class, DataWatcherObject.class, 2);
            // Turns a failed lookup into an exception so it takes the same logging path as a
            // failed read.
            if (field == null) throw new NullPointerException();
            // The field is static, so it is read with a null instance.
            skinPartsAccessor = (DataWatcherObject<Byte>) Nms.getFieldValue(field, null);
        } catch (Exception e)
        {
            ErrorLogger.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    /**
     * The one entity every method of this instance reads or mutates; it is only ever sent to
     * clients as packets.
     */
    EntityPlayer fakePlayer;

    public v1_20_R2(Player player)
    {
        EntityPlayer realPlayer = ((CraftPlayer) player).getHandle();
        GameProfile realProfile = realPlayer.fQ();
        // A fresh random UUID keeps the copy from clashing with the real player on the client. The
        // fixed name is the same one show adds to the scoreboard team.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        realProfile.getProperties().forEach((s, property) -> profile.getProperties().put(s, property));

        fakePlayer = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) player.getWorld()).getHandle(), profile, realPlayer.z());
        // The metadata, destroy, look and equipment packets address the copy by this number.
        entityId = fakePlayer.ah();
        fakePlayer.c = realPlayer.c;
        Location loc = player.getLocation();
        fakePlayer.e(loc.getX(), loc.getY(), loc.getZ());
        fakePlayer.r(realPlayer.dB());
        fakePlayer.o(realPlayer.aU);
        fakePlayer.n(realPlayer.co());
        fakePlayer.al().b(skinPartsAccessor, realPlayer.al().b(skinPartsAccessor));
    }

    @Override
    public void setYaw(float yaw)
    {
        // The same angle is written into every yaw slot so that any packet built later from the
        // entity, such as a spawn or teleport, carries one consistent angle.
        fakePlayer.aU = yaw;
        fakePlayer.aV = yaw;
        fakePlayer.o(yaw);
        fakePlayer.aW = yaw;
        fakePlayer.aX = yaw;
        fakePlayer.n(yaw);
        fakePlayer.r(yaw);
    }

    @Override
    public float getYaw()
    {
        return fakePlayer.aU;
    }

    @Override
    public float getHeadYaw()
    {
        return fakePlayer.co();
    }

    @Override
    public void setBodyYaw(Player to, float yaw)
    {
        // Changes local state only and sends nothing; a viewer sees it once another packet is
        // built from the entity.
        fakePlayer.aW = yaw;
        fakePlayer.aX = yaw;
        fakePlayer.n(yaw);
    }

    @Override
    public void teleport(Location to)
    {
        // Only moves the server-side copy; viewers see the new place after sendTeleport.
        fakePlayer.e(to.getX(), to.getY(), to.getZ());
    }

    @Override
    public Position getPosition()
    {
        return new Position(fakePlayer.dj().c, fakePlayer.dj().d, fakePlayer.dj().e);
    }

    @Override
    public LivingEntity getBukkitEntity()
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
        // The info-update packet is placed first in the array, since a client needs the profile
        // entry before it can spawn a player entity with that UUID.
        Packets.sendPackets(to, createSpawnPackets());
        // Drop the fake player from the tab list shortly after spawning it
        TaskScheduler.runLater(() -> Packets.sendPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.fQ().getId()))), 2L);
        Scoreboard scoreboard = to.getScoreboard();
        // The team is looked up by the inherited name and created on the first call, so repeat
        // calls reuse it. Teams match players by name, which is why the fixed profile name is
        // added.
        Team team = scoreboard.getTeam(teamName);
        if (team == null)
        {
            team = scoreboard.registerNewTeam(teamName);
        }
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        team.addEntry("ca_wardrobe");
    }

    private Packet[] createSpawnPackets()
    {
        PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(fakePlayer);
        // Sends the full current metadata, including the skin-part byte copied in the constructor.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, fakePlayer.al().c());
        ClientboundPlayerInfoUpdatePacket add = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, fakePlayer);
        return new Packet[]{add, spawn, metadata};
    }

    @Override
    public void hide(Player to)
    {
        Packets.sendPacket(to, new PacketPlayOutEntityDestroy(new int[]{entityId}));
        // The removal is sent even if the delayed removal from show has already run.
        Packets.sendPacket(to, new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.fQ().getId())));
    }

    @Override
    public void sendHeadRotation(Player to, float yaw)
    {
        fakePlayer.r(yaw);
        fakePlayer.n(yaw);
        Packets.sendPacket(to, new PacketPlayOutEntityHeadRotation(fakePlayer, Nms.toNmsAngle(yaw)));
    }

    @Override
    public void sendRotation(Player to, float yaw)
    {
        fakePlayer.o(yaw);
        fakePlayer.r(yaw);
        // Only yaw comes from the argument; the second angle is read from the entity as it stands.
        Packets.sendPacket(to, new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId, Nms.toNmsAngle(yaw), Nms.toNmsAngle(fakePlayer.dD()), true));
    }

    @Override
    public void sendTeleport(Player to)
    {
        Packets.sendPacket(to, new PacketPlayOutEntityTeleport(fakePlayer));
    }

    @Override
    public void sendEquipment(Player to, ItemStack itemStack)
    {
        // asNMSCopy turns the Bukkit stack into the server's item type; a single slot is set per
        // packet.
        Packets.sendPacket(to, new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendAnimation(Player to)
    {
        Packets.sendPacket(to,
                new PacketPlayOutAnimation(fakePlayer, 0));
    }
}
