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
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class v1_19_R1 extends CosmeticActor
{
    /**
     * Resolved once for the class in the static block below. It remains null when that lookup
     * fails.
     */
    static DataWatcherObject skinPartsAccessor = null;
    /**
     * The NPC lives only on the server side and is never added to the world by this class.
     */
    EntityPlayer npc;

    static
    {
        try
        {
            // Takes the DataWatcherObject-typed field of EntityHuman that
            // ReflectionUtils.getFieldByType selects at index 2.
            Field field = ReflectionUtils.getFieldByType(EntityHuman.class, DataWatcherObject.class, 2);
            // Converts a missing field into an exception so it is handled by the same catch as a
            // failed read.
            if (field == null)
                throw new NullPointerException();
            // The field is static, hence the null instance.
            skinPartsAccessor = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e)
        {
            // Failures are only logged, so class loading continues with skinPartsAccessor still
            // null.
            Log.error("Error getting EntityDataAccessor field of Player entity.");
            e.printStackTrace();
        }
    }

    public v1_19_R1(Player player)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        GameProfile gameprofile = nmsPlayer.fy();
        // A new random UUID for each actor, but the same fixed name for all of them, which is the
        // name the team entry in show matches.
        GameProfile gameprofile2 = new GameProfile(UUID.randomUUID(), "ca_wardrobe");
        // Every property of the real player's profile is copied into the new profile.
        gameprofile.getProperties().forEach((s, property) -> gameprofile2.getProperties().put(s, property));

        // The fourth constructor argument is passed as null.
        npc = new EntityPlayer(((CraftServer) Bukkit.getServer()).getHandle().b(), ((CraftWorld) player.getWorld()).getHandle(), gameprofile2, null);
        // Every packet below refers to the NPC through this inherited entityId.
        entityId = npc.ae();
        Location loc = player.getLocation();
        // Places the NPC at the real player's coordinates, then applies three more values read
        // from the real player.
        npc.e(loc.getX(), loc.getY(), loc.getZ());
        npc.o(nmsPlayer.dq());
        npc.m(nmsPlayer.aX);
        npc.l(nmsPlayer.cg());

        //Add second layer of skin
        npc.ai().b(skinPartsAccessor, (Byte) nmsPlayer.ai().a(skinPartsAccessor));
    }

    /**
     * Four fields and three setters all receive the same angle, so after setYaw(45f), getYaw()
     * returns 45f. No packet is sent here.
     */
    @Override
    public void setYaw(float f)
    {
        npc.aX = f;
        npc.aY = f;
        npc.m(f);
        npc.aZ = f;
        npc.ba = f;
        npc.l(f);
        npc.o(f);
    }

    @Override
    public float getYaw()
    {
        return npc.aX;
    }

    @Override
    public float getHeadYaw()
    {
        return npc.cg();
    }

    /**
     * Writes aZ, ba and l but not aX, so getYaw() is unchanged after this call.
     */
    @Override
    public void setBodyYaw(Player player, float f)
    {
        //ONLY HEAD
        npc.aZ = f;
        npc.ba = f;
        npc.l(f);
    }

    /**
     * Moves only the server-side entity. Viewers see the new spot after sendTeleport.
     */
    @Override
    public void moveTo(Location to)
    {
        npc.e(to.getX(), to.getY(), to.getZ());
    }

    /**
     * @return Position of the npc
     */
    @Override
    public Position getData()
    {
        // A new Position is built on each call from three components of cY().
        return new Position(npc.cY().c, npc.cY().d, npc.cY().e);
    }

    /**
     * Marks the NPC valid on every call before handing back its Bukkit entity.
     */
    @Override
    public Entity getEntity()
    {
        npc.valid = true;
        return npc.getBukkitEntity();
    }

    /**
     * Returned as an Object so callers need not depend on this version's server classes.
     */
    @Override
    public Object getHandle()
    {
        return npc;
    }

    @Override
    public void show(Player p)
    {
        // All three spawn packets go out at once, in the array's order.
        PacketHelper.sendPackets(p, buildSpawnPackets());

        //Remove the npc from the tab list two ticks later
        Scheduler.runLater(() -> PacketHelper.sendRawPacket(p, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npc)), 2L);

        //Hides the npc nametag
        Scoreboard scoreboard = p.getScoreboard();
        // Looked up on the viewer's scoreboard, so each viewer needs its own show call for the
        // name tag setting to reach them.
        Team team = scoreboard.getTeam(npcGroup);
        // Creates the team only when it is absent, so repeated show calls reuse it.
        if (team == null) team = scoreboard.registerNewTeam(npcGroup);
        team.setNameTagVisibility(NameTagVisibility.NEVER);
        // Because every actor uses the name ca_wardrobe, this one name entry covers all of them.
        team.addEntry("ca_wardrobe");
    }

    /**
     * The player-info packet leads, ahead of the spawn packet for the same profile, and metadata
     * follows the spawn so it applies to an existing entity.
     */
    private Packet[] buildSpawnPackets()
    {
        PacketPlayOutNamedEntitySpawn packetPlayOutNamedEntitySpawn = new PacketPlayOutNamedEntitySpawn(npc);
        PacketPlayOutEntityMetadata mdpacket = new PacketPlayOutEntityMetadata(entityId, npc.ai(), true);
        PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, npc);
        // The resulting order is info, spawn, then metadata.
        return new Packet[]{info, packetPlayOutNamedEntitySpawn, mdpacket};
    }

    @Override
    public void hide(Player p)
    {
        // Destroys the NPC by entityId, then sends the same player-info packet that show schedules
        // two ticks after spawning.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityDestroy(entityId));
        PacketHelper.sendRawPacket(p, new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npc));
    }

    @Override
    public void sendHeadRotation(Player p, float f)
    {
        // Server-side state is updated first so later packets built from npc, such as a teleport,
        // match the rotation just sent.
        npc.o(f);
        npc.l(f);

        // The angle is converted to the packet's byte form by ReflectionUtils.toAngleByte.
        PacketPlayOutEntityHeadRotation packet = new PacketPlayOutEntityHeadRotation(npc, ReflectionUtils.toAngleByte(f));
        PacketHelper.sendRawPacket(p, packet);
    }

    @Override
    public void sendLook(Player p, float f)
    {
        // Both setters receive the same angle before the packet is built.
        this.npc.m(f);
        this.npc.o(f);

        // The first angle comes from the argument, and the second is read back from npc through
        // ds().
        final PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId, ReflectionUtils.toAngleByte(f), ReflectionUtils.toAngleByte(npc.ds()), true);
        PacketHelper.sendRawPacket(p, look);
    }

    @Override
    public void sendTeleport(Player p)
    {
        // Carries npc's current server-side state, so call it after moveTo or the angle setters.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityTeleport(npc));
    }

    @Override
    public void setItem(Player p, org.bukkit.inventory.ItemStack item)
    {
        // Sends the viewer a single equipment entry for slot EnumItemSlot.f holding the item
        // converted by CraftItemStack.asNMSCopy.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendAnimation(Player p)
    {
        // Sends animation number 0 for the NPC to this viewer only.
        PacketHelper.sendRawPacket(p, new PacketPlayOutAnimation(npc, 0));
    }
}
