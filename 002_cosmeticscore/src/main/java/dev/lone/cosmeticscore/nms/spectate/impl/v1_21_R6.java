/*
 * Puts a player into a camera-only spectator view and takes them out again. start saves their
 * allow-flight flag and game mode, then makes them a flying survival player. It shows them an
 * armor stand just below the given location, mounts them on it and aims their camera at it, while
 * a game-state-change packet tells the client it is in spectator mode. stop undoes these steps in
 * turn. start must run before the other methods, because they use the player and stand it sets.
 */
package dev.lone.cosmeticscore.nms.spectate.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.Settings;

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

public class v1_21_R6 extends SpectatorSession
{
    AbstractArmorStand armorStand;

    @Override
    public void start(Player player, Location loc)
    {
        // Saved before any of the changes below, so that stop can put them back.
        wasAllowFlight = player.getAllowFlight();
        previousGameMode = player.getGameMode();
        this.player = player;
        // The teleport has to come before the subtract below, because Location.subtract changes
        // loc in place; the stand ends up scaleFactor blocks lower than the player.
        player.teleport(loc);
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(true);
        player.setFlying(true);

        PacketManager.getNmsHandler().setPreviewMode(player, true);
        PacketManager.getNmsHandler().resetPlayer(player);

        if (Settings.spectateInvisible)
        {
            // A duration of Integer.MAX_VALUE ticks keeps the effect for the whole session, and it
            // shows no particles; stop removes it under the same setting.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, true, false));
            PacketManager.getNmsHandler().sendInvisible(player, player);
        }

        armorStand = AbstractArmorStand.create(player, loc.subtract(0, AbstractArmorStand.scaleFactor, 0), false);
        armorStand.showTo(player);
        EntityArmorStand as = (EntityArmorStand) armorStand.getHandle();

        as.h(GenericAttributes.t).a(1.0);
        // The attribute changed on the stand's handle just above is sent to this player in an
        // attribute update for the stand's entity id.
        PacketHelper.sendRawPacket(player, new PacketPlayOutUpdateAttributes(armorStand.entityId, as.fp().c()));

        sendGameStateChange(player, SpectatorSession.gameModeToFloat(GameMode.SPECTATOR));
        armorStand.mountFor(player, player.getEntityId());
        PacketHelper.sendRawPacket(player, new PacketPlayOutCamera(as));
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(" "));
        location = armorStand.getLocation();
    }

    @Override
    public void stop()
    {
        //Back to what it was
        player.setGameMode(previousGameMode);
        player.setAllowFlight(wasAllowFlight);
        player.setFlying(false);

        if (Settings.spectateInvisible) player.removePotionEffect(PotionEffectType.INVISIBILITY);

        armorStand.hideFrom(player);

        // A camera packet that names the player's own entity moves the view from the stand back to
        // the player.
        PacketPlayOutCamera packet = new PacketPlayOutCamera(((CraftPlayer) player).getHandle());
        PacketHelper.sendRawPacket(player, packet);

        sendGameStateChange(player, SpectatorSession.gameModeToFloat(player.getGameMode()));

        resetCamera(player);
    }

    @Override
    public Position getState()
    {
        return armorStand.getPosition();
    }

    @Override
    public AbstractArmorStand getArmorStand()
    {
        return armorStand;
    }

    void sendGameStateChange(Player player, float data)
    {
        PacketContainer pc = new PacketContainer(PacketType.Play.Server.GAME_STATE_CHANGE);
        pc.getSpecificModifier(PacketPlayOutGameStateChange.a.class).write(0, PacketPlayOutGameStateChange.e);
        pc.getFloat().write(0, data);

        PacketHelper.sendContainer(player, pc, false);
    }

    void resetCamera(Player p)
    {
        ((CraftPlayer) p).getHandle().z();
    }


}
