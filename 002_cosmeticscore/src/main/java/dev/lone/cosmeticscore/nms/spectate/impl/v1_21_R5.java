/*
 * Shows a player the world from a packet armor stand's camera, then undoes it. start() saves the
 * allow-flight flag and game mode into inherited fields, keeps the server mode at SURVIVAL with
 * flight on, and sends the client a spectator game state and a camera packet aimed at the stand.
 * stop() restores the saved state, hides the stand and aims the camera back at the player. stop(),
 * getState() and getArmorStand() all read armorStand, which only start() assigns.
 */
package dev.lone.cosmeticscore.nms.spectate.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class v1_21_R5 extends SpectatorSession
{
    AbstractArmorStand armorStand;

    @Override
    public void start(Player player, Location location)
    {
        // These are saved before anything below changes them, since stop() restores exactly these
        // two values.
        this.wasAllowFlight = player.getAllowFlight();
        this.previousGameMode = player.getGameMode();
        this.player = player;

        player.teleport(location);
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(true);
        player.setFlying(true);

        PacketManager.getNmsHandler().setPreviewMode(player, true);

        PacketManager.getNmsHandler().resetPlayer(player);

        if (Settings.spectateInvisible)
        {
            // A duration of Integer.MAX_VALUE ticks keeps the effect until stop() removes it;
            // amplifier 1 is level II, ambient is true and particles are hidden.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, true, false));
            PacketManager.getNmsHandler().sendInvisible(player, player);
        }

        // Bukkit's Location.subtract changes location in place, so the stand appears scaleFactor
        // blocks below the teleport point and the caller's Location is lowered too.
        this.armorStand = AbstractArmorStand.create(player, location.subtract(0, AbstractArmorStand.scaleFactor, 0), false);
        this.armorStand.showTo(player);

        EntityArmorStand craftArmorStand = (EntityArmorStand) armorStand.getHandle();
        // Writes 1 through h(GenericAttributes.t) on the handle; the next line sends the attribute
        // set from fg() so the viewing client gets it.
        craftArmorStand.h(GenericAttributes.t).a(1);
        PacketHelper.sendRawPacket(player, new PacketPlayOutUpdateAttributes(this.armorStand.entityId, craftArmorStand.fg().c()));

        // Only the client is told spectator; the server still holds the SURVIVAL mode set above.
        this.sendGameStateChange(player, SpectatorSession.gameModeToFloat(GameMode.SPECTATOR));
        this.armorStand.mountFor(player, player.getEntityId());

        PacketHelper.sendRawPacket(player, new PacketPlayOutCamera(craftArmorStand));

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(" "));
        this.location = this.armorStand.getLocation();
    }

    @Override
    public void stop()
    {
        player.setGameMode(this.previousGameMode);
        player.setAllowFlight(wasAllowFlight);
        player.setFlying(false);

        if (Settings.spectateInvisible)
        {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }

        this.armorStand.hideFrom(player);

        // A camera packet built from the player's own handle takes the view back from the armor
        // stand.
        PacketPlayOutCamera cameraPacket = new PacketPlayOutCamera(((CraftPlayer) player).getHandle());
        PacketHelper.sendRawPacket(player, cameraPacket);

        // setGameMode ran first, so this reads previousGameMode: a player who entered in CREATIVE
        // gets CREATIVE's float here.
        this.sendGameStateChange(player, gameModeToFloat(player.getGameMode()));
        resetCamera(player);
    }

    @Override
    public Position getState()
    {
        return this.armorStand.getPosition();
    }

    @Override
    public AbstractArmorStand getArmorStand()
    {
        return this.armorStand;
    }

    /**
     * Writes constant e into the first PacketPlayOutGameStateChange.a field and value into the
     * first float, then sends it with PacketHelper.sendContainer.
     */
    void sendGameStateChange(Player player, float value)
    {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.GAME_STATE_CHANGE);
        packet.getSpecificModifier(PacketPlayOutGameStateChange.a.class).write(0, PacketPlayOutGameStateChange.e);
        packet.getFloat().write(0, value);

        PacketHelper.sendContainer(player, packet, false);

    }


    /**
     * The cast needs a CraftBukkit v1_21_R5 player; this is the last step of stop().
     */
    void resetCamera(Player player)
    {
        ((CraftPlayer) player).getHandle().x();
    }


}
