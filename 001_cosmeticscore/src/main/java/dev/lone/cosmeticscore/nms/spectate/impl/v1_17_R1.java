/*
 * Moves a player's client view onto an armor stand anchor and back again. start records the game
 * mode and flight flag, teleports the player, sets server-side SURVIVAL with flight, optionally
 * applies invisibility, shows the anchor to that player and sends its attributes. After a delay it
 * switches the client to spectator, mounts the anchor and sets the camera on it. stop restores the
 * saved state, hides the anchor, resets the camera and resends the real game mode; it must follow
 * start, since it reads player and armorStand.
 */
package dev.lone.cosmeticscore.nms.spectate.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.Scheduler;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class v1_17_R1 extends SpectatorSession {
    AbstractArmorStand armorStand;

    @Override
    public void start(Player player, Location position)
    {
        // Recorded before any change so stop can restore them; calling start twice without stop
        // would record the session's own values.
        this.wasAllowFlight = player.getAllowFlight();
        this.previousGameMode = player.getGameMode();
        this.player = player;

        // The player is moved to position before the anchor is created below it.
        player.teleport(position);

        //Start from SURVIVAL mode before the client is switched to spectator.
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(true);
        player.setFlying(true);

        PacketManager.getNmsHandler().setPreviewMode(player, true);
        PacketManager.getNmsHandler().resetPlayer(player);

        if (Settings.spectateInvisible)
        {
            // Effectively endless effect: Integer.MAX_VALUE duration, amplifier 1, ambient, no
            // particles.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE,
                    1, true, false));
            // The player is also sent an invisibility update about themselves.
            PacketManager.getNmsHandler().sendInvisible(player, player);
        }

        //Create a fake camera anchor armor stand to set the camera to
        armorStand = AbstractArmorStand.create(player, position.subtract(0,AbstractArmorStand.scaleFactor,0),false);
        armorStand.showTo(player);
        EntityArmorStand nmsEntity = (EntityArmorStand) armorStand.getHandle();

        //Set the anchor's max health to 1.
        nmsEntity.getAttributeInstance(GenericAttributes.a).setValue(1);
        // The attribute update goes only to this player, keyed by the anchor's packet entity id.
        PacketHelper.sendRawPacket(player, new PacketPlayOutUpdateAttributes(
                armorStand.entityId, nmsEntity.getAttributeMap().b()));

        //Switch to spectator and set the camera after a short delay.
        Scheduler.runLater(() -> {
            // gameModeToFloat yields 3.0f for spectator.
            sendGameState(player, gameModeToFloat(GameMode.SPECTATOR));
            armorStand.mountFor(player,player.getEntityId());
            // A blank action bar line is sent between mounting and the camera packet.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(" "));
            PacketHelper.sendRawPacket(player,new PacketPlayOutCamera(nmsEntity));
        }, 5);
        // Assigned immediately, before the delayed task has run.
        this.location = armorStand.getLocation();
    }



    @Override
    public void stop()
    {
        player.setGameMode(previousGameMode);
        player.setAllowFlight(wasAllowFlight);
        // Flight is switched off regardless of the player's state before start.
        player.setFlying(false);

        if (Settings.spectateInvisible)
        {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }

        //Remove the camera anchor armor stand
        armorStand.hideFrom(player);

        //Reset View to player
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // A camera packet naming the player's own entity returns the view from the anchor.
        PacketPlayOutCamera packetPlayOutCamera = new PacketPlayOutCamera(nmsPlayer);
        PacketHelper.sendRawPacket(player,packetPlayOutCamera);

        //Send the real game mode to the client
        sendGameState(player, gameModeToFloat(player.getGameMode()));

        // Called after the game mode packet so the client ends with the restored abilities.
        refreshAbilities(player);
    }

    @Override
    public Position getState() {
        return armorStand.getPosition();
    }

    @Override
    public AbstractArmorStand getArmorStand() {
        return armorStand;
    }

    /**
     * Sends a ProtocolLib GAME_STATE_CHANGE packet with PacketPlayOutGameStateChange.d as its
     * reason and value as its float, e.g. 3.0f for spectator, to the given player only.
     */
    void sendGameState(Player player, float value)
    {
        PacketContainer container = new PacketContainer(PacketType.Play.Server.GAME_STATE_CHANGE);
        container.getSpecificModifier(PacketPlayOutGameStateChange.a.class).write(0,PacketPlayOutGameStateChange.d);
        container.getFloat().write(0, value);
        PacketHelper.sendContainer(player,container,false);
    }

    void refreshAbilities(Player player)
    {
        EntityHuman entityHuman = ((CraftPlayer) player).getHandle();
        entityHuman.updateAbilities();
    }
}
