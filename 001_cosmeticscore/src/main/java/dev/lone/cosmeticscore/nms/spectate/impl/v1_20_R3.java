/*
 * Fakes spectator mode for one player: the player stays in survival with flight on, while packets
 * sent only to that player report spectator mode and point the camera at an armor stand shown to
 * them. start saves the player's flight flag and game mode into inherited fields before changing
 * them, and stop reads them back, so stop must follow start on the same instance. getState and
 * getArmorStand expose the stand that start creates.
 */
package dev.lone.cosmeticscore.nms.spectate.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class v1_20_R3 extends SpectatorSession
{
    /**
     * Set only by start, so stop and getState throw NullPointerException if called before it, and
     * getArmorStand returns null.
     */
    AbstractArmorStand spectatorEntity;
    @Override
    public void start(Player player, Location location)
    {
        // Saved before any change so stop can restore the exact prior flight flag and game mode.
        wasAllowFlight = player.getAllowFlight();
        previousGameMode = player.getGameMode();
        this.player = player;
        player.teleport(location);
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(true);
        player.setFlying(true);

        //Emulate spectator
        PacketManager.getNmsHandler().setPreviewMode(player, true);
        PacketManager.getNmsHandler().resetPlayer(player);
        if(Settings.spectateInvisible)
        {
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, true, false));
            PacketManager.getNmsHandler().sendInvisible(player, player);
        }

        // Location.subtract changes the passed Location in place, so the caller's location is also
        // lowered by AbstractArmorStand.scaleFactor; the stand sits that far below the target
        // point.
        spectatorEntity = AbstractArmorStand.create(player, location.subtract(0, AbstractArmorStand.scaleFactor, 0), false);
        spectatorEntity.showTo(player);
        EntityArmorStand stand = (EntityArmorStand) spectatorEntity.getHandle();
        // Sets one stand attribute to 1 on the server copy, then sends the stand's attributes so
        // this player's client matches it.
        stand.a(GenericAttributes.l).a(1f);
        PacketHelper.sendRawPacket(player, new PacketPlayOutUpdateAttributes(spectatorEntity.entityId, stand.eR().b()));
        sendGameState(player, gameModeToFloat(GameMode.SPECTATOR));
        spectatorEntity.mountFor(player, player.getEntityId());
        PacketHelper.sendRawPacket(player, new PacketPlayOutCamera(stand));

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(" "));
        this.location = spectatorEntity.getLocation();
    }

    @Override
    public void stop()
    {
        // Game mode is restored first so the game state sent below reports the restored mode, not
        // survival.
        player.setGameMode(previousGameMode);
        player.setAllowFlight(wasAllowFlight);
        player.setFlying(false);
        if(Settings.spectateInvisible)
            player.removePotionEffect(PotionEffectType.INVISIBILITY);

        spectatorEntity.hideFrom(player);
        // A camera packet on the player's own handle moves the client's view back to the player.
        PacketPlayOutCamera camera = new PacketPlayOutCamera(((CraftPlayer)player).getHandle());
        PacketHelper.sendRawPacket(player, camera);
        sendGameState(player, gameModeToFloat(player.getGameMode()));
        resetCamera(player);
    }

    @Override
    public Position getState()
    {
        // Position comes from the stand, so it tracks the stand rather than the player.
        return spectatorEntity.getPosition();
    }

    @Override
    public AbstractArmorStand getArmorStand()
    {
        return spectatorEntity;
    }

    // Tells only the client that its game mode changed
    void sendGameState(Player player, float state)
    {
        // The first field of the event-type class gets a fixed event and the first float gets the
        // given value.
        PacketContainer container = new PacketContainer(PacketType.Play.Server.GAME_STATE_CHANGE);
        container.getSpecificModifier(PacketPlayOutGameStateChange.a.class).write(0, PacketPlayOutGameStateChange.d);
        container.getFloat().write(0, state);
        PacketHelper.sendContainer(player, container, false);
    }

    void resetCamera(Player player)
    {
        ((CraftPlayer)player).getHandle().y();
    }
}
