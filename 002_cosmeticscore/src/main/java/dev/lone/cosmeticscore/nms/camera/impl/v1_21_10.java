package dev.lone.cosmeticscore.nms.camera.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.nms.camera.StaticCamera;
import dev.lone.cosmeticscore.nms.cliententity.armorstand.ClientArmorStand;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;
import dev.lone.cosmeticscore.PlayerStateManager;
import dev.lone.cosmeticscore.Config;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Per-version static camera. start seats the viewer on a client-side armor stand and points the
 * client camera at it, and dispose undoes this. dispose must only run after start, because it
 * reads viewer and armorStand.
 */
public class v1_21_10 extends StaticCamera
{
    ClientArmorStand armorStand;

    @Override
    public void start(Player player, Location loc)
    {
        // These are captured before the game mode and flight changes below, so dispose restores
        // the values the player had on entry.
        previousAllowFlight = player.getAllowFlight();
        previousGameMode = player.getGameMode();
        viewer = player;
        player.teleport(loc);
        player.setGameMode(GameMode.SURVIVAL);
        // Flight has to be allowed before setFlying(true), because Bukkit refuses to set flying
        // while flight is disallowed.
        player.setAllowFlight(true);
        player.setFlying(true);

        PlayerStateManager.getInstance().save(player);
        EntityUtil.getInstance().dismount(player);

        if (Config.hidePlayer)
        {
            // An Integer.MAX_VALUE duration keeps the effect for the whole session. Ambient is
            // true and particles are off. dispose removes it under the same flag.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, true, false));
            EntityUtil.getInstance().updateVisibility(player, player);
        }

        // Location.subtract modifies loc itself, so the caller's Location ends up lowered by
        // eyeHeight. The teleport above already used the unlowered value.
        armorStand = ClientArmorStand.create(loc.subtract(0, ClientArmorStand.eyeHeight, 0), false);
        armorStand.show(player);
        EntityArmorStand as = (EntityArmorStand) armorStand.getHandle();

        as.h(GenericAttributes.t).a(1.0);
        Packets.send(player, new PacketPlayOutUpdateAttributes(armorStand.entityId, as.fp().c()));

        // Only the client is told spectator. The server keeps the survival mode set above.
        sendGameStateChange(player, StaticCamera.toGameStateValue(GameMode.SPECTATOR));
        armorStand.setPassenger(player, player.getEntityId());
        Packets.send(player, new PacketPlayOutCamera(as));
        // A single space replaces whatever action bar text the client is showing.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(" "));
        cameraData = armorStand.getCameraData();
    }

    @Override
    public void dispose()
    {
        //Back to what it was
        viewer.setGameMode(previousGameMode);
        // setGameMode can reset allowFlight, so this is restored after the game mode.
        viewer.setAllowFlight(previousAllowFlight);
        viewer.setFlying(false);

        if (Config.hidePlayer) viewer.removePotionEffect(PotionEffectType.INVISIBILITY);

        armorStand.hide(viewer);

        // Pointing the camera at the player's own entity hands the view back to the player.
        PacketPlayOutCamera packet = new PacketPlayOutCamera(((CraftPlayer) viewer).getHandle());
        Packets.send(viewer, packet);

        // The mode is read after the restore, so the client is sent the restored mode rather than
        // spectator.
        sendGameStateChange(viewer, StaticCamera.toGameStateValue(viewer.getGameMode()));

        resetCamera(viewer);
    }

    @Override
    public Position getEntityMetadata()
    {
        return armorStand.getPosition();
    }

    @Override
    public ClientArmorStand getArmorStand()
    {
        return armorStand;
    }

    /**
     * Builds the game-state-change packet with the given value. The event constant's name differs
     * between server versions.
     */
    void sendGameStateChange(Player player, float data)
    {
        PacketContainer pc = new PacketContainer(PacketType.Play.Server.GAME_STATE_CHANGE);
        pc.getSpecificModifier(PacketPlayOutGameStateChange.a.class).write(0, PacketPlayOutGameStateChange.e);
        pc.getFloat().write(0, data);

        Packets.sendContainer(player, pc, false);
    }

    void resetCamera(Player p)
    {
        ((CraftPlayer) p).getHandle().z();
    }


}
