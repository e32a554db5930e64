/*
 * Shows an item cosmetic through fake armour stands that follow a wardrobe entity. A main stand at
 * a fixed mount offset carries the main and off-hand items. For a player wardrobe with a head
 * item, a seat and a rider stand stacked above it show that item to the wearer. When data is null
 * the stands go to the world and the wearer, otherwise only to data's player. spawn builds and
 * links the stands, reset and tick keep rotation and position in step, and despawn hides or
 * destroys them and sets the active flag that makes tick return early.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;
import dev.lone.cosmeticscore.nms.cloud.CloudCosmetic;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ArmorStandCosmetic extends EquippedCosmetic implements Resettable {

    ItemStack mainStack;
    ItemStack offStack;
    ItemStack headItem;

    //Armour stand/helmet relevant data
    private AbstractArmorStand stand;

    /**
     * Only spawn creates these, for a player wardrobe with a head item; the seat is made before
     * the rider stand, so whenever riderStand exists seat does too, which updatePositions relies
     * on when it reads seat.getSpan().
     */
    private AbstractArmorStand riderStand;
    private CloudCosmetic seat;
    private AbstractArmorStand flyingStand;
    /**
     * True while reset has hidden the head item from the wearer; it makes reset send hide or show
     * packets only when the state changes.
     */
    private boolean lifted;


    public ArmorStandCosmetic(
            EntityCosmetics entityCosmetics,
            Cosmetic cosmetic,
            ItemStack mainStack, ItemStack offStack,
            ItemStack headItem) {
        super(entityCosmetics, cosmetic);
        // Main and off-hand stacks are cloned, so the colour and flag edits made later change only
        // these copies; the head item is kept as the given reference.
        this.mainStack = mainStack.clone();
        this.offStack = offStack.clone();
        this.headItem = headItem;
    }

    @Override
    public void setColor(int color) {
        this.colorValue = color;

        CosmeticNbt.setItemColor(mainStack, Color.fromRGB(color));
        CosmeticNbt.setItemColor(offStack, Color.fromRGB(color));
        CosmeticNbt.setItemColor(headItem, Color.fromRGB(color));

        // With no data the new items go to the world through the stand, mountPlayer hides the
        // stand's helmet from the wearer again, and the rider stand resends the head item to the
        // wearer alone; with data only data's player is updated.
        if(data == null) {
            stand.updateHelmet(mainStack, offStack);
            mountPlayer();
            if(riderStand != null) riderStand.sendHelmetTo(wardrobe.getPlayer(), headItem);
        }else {
            stand.updateHelmetFor(data.getPlayer(), mainStack, offStack);
        }
    }

    @Override
    public int getColor() {
        return colorValue;
    }

    /**
     * Reads visibility from the main stack alone, by checking whether it carries enchantments.
     */
    @Override
    public boolean isVisible() {
        return CosmeticNbt.hasEnchantments(mainStack);
    }

    @Override
    public void setVisible(boolean visible) {
        CosmeticNbt.setItemDyeEnabled(mainStack, visible);
        CosmeticNbt.setItemDyeEnabled(offStack, visible);
        CosmeticNbt.setItemDyeEnabled(headItem, visible);
        // Resends the changed items by the same route as setColor.
        if(data == null) {
            stand.updateHelmet(mainStack, offStack);
            mountPlayer();
            if(riderStand != null) riderStand.sendHelmetTo(wardrobe.getPlayer(), headItem);
        }else {
            stand.updateHelmetFor(data.getPlayer(), mainStack, offStack);
        }
    }

    @Override
    public void spawn() {
        linkWardrobe();
        // The stand is kept across calls, so a spawn run from teleportTo reuses it at the world
        // and position teleportTo set.
        if(stand == null) {
            stand = AbstractArmorStand.create(wardrobe.entity, RotationUtil.offsetFromLocation(wardrobe.getLocation(), CosmeticBase.MOUNT_OFFSET), true);
        }
        // Positions are first stored without packets; the call at the end repeats them with
        // teleport packets once the seat and rider stand made below also exist.
        updatePositions(false);

        if(data == null) {
            stand.updateEntity(wardrobe.entity);
            stand.updateHelmet(mainStack, offStack);
            mountPlayer();

            if(headItem != null && wardrobe.isPlayer()) {
                Player player = wardrobe.getPlayer();

                if(seat == null) {
                    seat = CloudCosmetic.create(wardrobe.getLocation());
                }

                if (riderStand == null) {
                    // The rider stand sits seat.getSpan() above the main stand, so the seat has to
                    // exist first.
                    riderStand = AbstractArmorStand.create(wardrobe.entity, RotationUtil.offsetFromLocation(wardrobe.getLocation(), CosmeticBase.MOUNT_OFFSET + seat.getSpan()), true);
                }

                riderStand.syncYawWith(wardrobe.entity);
                riderStand.spawnForPlayer(player, (Entity) null);

	            // The seat is shown to the wearer first, then tied to the main stand's entity id
	            // and to the rider stand's entity id.
	            seat.showTo(player);
	            seat.showFirst(player, stand.entityId);
	            seat.showLast(player, riderStand.entityId);

                riderStand.sendHelmetTo(player, headItem);
            }

            // The flying stand exists only when this setting is on, and every other method that
            // touches it checks it for null.
            if(Settings.flyingStandEnabled)
            {
                if(flyingStand == null) {
                    flyingStand = AbstractArmorStand.create(wardrobe.entity, RotationUtil.offsetFromLocation(wardrobe.getLocation(), CosmeticBase.MOUNT_OFFSET), true);
                }
                updateFlying();
            }

        }else {
            // Specialized path: the stand is mounted on data's entity id and its items are sent
            // only to data's player.
            stand.mountFor(data.getPlayer(), data.getEntityId());
            stand.updateHelmetFor(data.getPlayer(), mainStack, offStack);
        }
        updatePositions(true);
    }

    /**
     * Destroys the flying stand, resends its position to each tracking player, copies the custom
     * name from the wardrobe entity and hides it from the wearer.
     */
    private void updateFlying()
    {
        if(flyingStand == null) return;
        flyingStand.destroy();
        updateSeatedPlayers();
        flyingStand.setCustomNameFrom(wardrobe.entity);
        if(wardrobe.isPlayer()) flyingStand.hideFrom(wardrobe.getPlayer());
    }

    /**
     * A specialized wardrobe sends the rotation only to data's player; otherwise it is broadcast
     * and the rider stand, created by spawn under the same head-item and player condition, turns
     * with the wearer.
     */
    @Override
    public void reset() {
        // @formatter:off
        Player player;
        Location loc = wardrobe.getLocation();
        stand.syncYawWith(wardrobe.entity);
        if(wardrobe.isSpecialized()) {
            stand.sendRotationTo(data.getPlayer());
        }else {
            stand.broadcastRotation(loc);
            if(headItem != null && wardrobe.isPlayer()) {
                player = wardrobe.getPlayer();
                riderStand.syncYawWith(wardrobe.entity);
                riderStand.sendRotationTo(player);

                // Hide head item
                if(
                        (loc.getPitch() <= definition.pitchSelfHideWalk && wardrobe.getDistance() > 0.2f) ||
                                (loc.getPitch() <= definition.pitchSelfHideRun && wardrobe.getDistance() > 0.27f)
                ) {
                    // Example: with lifted false, a pitch at or below pitchSelfHideWalk and a
                    // distance of 0.25 passes the walk test, hides the helmet once and sets
                    // lifted; later calls send nothing until the test fails, when the helmet is
                    // resent and lifted cleared.
                    if(!lifted) {
                        riderStand.hideHelmetFrom(player);
                        lifted = true;
                    }
                }else {
                    if(lifted) {
                        riderStand.sendHelmetTo(player, headItem);
                        lifted = false;
                    }
                }
            }
            updateSeatedPlayers();
        }
        // @formatter:on
    }

    @Override
    public void tick() {
        // After despawn sets active this stops; otherwise the full refresh with teleport packets
        // runs only when the shared counter is a multiple of 100, e.g. at 100, 200, 300.
        if(active) return;
        if(CosmeticsManager.tickCount % 100 == 0) {
            updatePositions(true);
        }
    }

    @Override
    public void hideFrom(Player player) {
        if(flyingStand != null) flyingStand.hideFrom(player);
        stand.hideFrom(player);
    }

    /**
     * Only toggles the flying stand's name visibility and does nothing without a flying stand.
     */
    public void setAnimated(boolean animated) {
        if(flyingStand != null) flyingStand.setCustomNameVisible(animated);
    }

    /**
     * With refresh false only stored positions change; with true teleport packets also go out, to
     * the world for the main stand and to the wearer for the seat and rider stand.
     */
    private void updatePositions(boolean refresh) {
        Location loc = wardrobe.getLocation();
        stand.setPosition(loc.getX(), loc.getY() + CosmeticBase.MOUNT_OFFSET, loc.getZ());

        if(refresh) {
            stand.teleportInWorld();
        }

        if (flyingStand != null) updateSeatedPlayers();

        if(seat != null) {
            seat.setPosition(loc.getX(), loc.getY() + CosmeticBase.MOUNT_OFFSET, loc.getZ());
            if(refresh) seat.sendTeleportTo(wardrobe.getPlayer());
        }

        // Riders Armor Stand
        if(riderStand != null) {
            riderStand.setPosition(loc.getX(), loc.getY() + CosmeticBase.MOUNT_OFFSET + seat.getSpan(), loc.getZ());
            if(refresh) riderStand.sendTeleportTo(wardrobe.getPlayer());
        }
    }

    /**
     * Rebuilds the main stand for one player: position, respawn, spawn tied to the wardrobe
     * entity, equipment, then the helmet is hidden from the wearer again.
     */
    @Override
    public void showTo(Player player) {
        Location loc = wardrobe.getLocation();
        stand.setPosition(loc.getX(), loc.getY() + CosmeticBase.MOUNT_OFFSET, loc.getZ());
        stand.respawnForPlayer(wardrobe.getWorld(), player, wardrobe.entity);
        stand.spawnForPlayer(player, wardrobe.getEntity());
        stand.sendEquipmentTo(player);
        mountPlayer();
        if(flyingStand != null) {
            flyingStand.respawnForPlayer(wardrobe.getWorld(), player, wardrobe.entity);
            updateSeatedPlayers();
        }
    }

    @Override
    public void teleportTo(Location loc) {
        // Ignored for specialized wardrobes, and a null location means the wardrobe's current one;
        // the stand is destroyed and moved, then spawn sends it again with its links.
        if(wardrobe.isSpecialized()) return;
        if(loc == null) loc = wardrobe.getLocation();

        stand.destroy();

        // Update world and position
        stand.setWorld(loc.getWorld());
        stand.setPosition(loc.getX(), loc.getY() + CosmeticBase.MOUNT_OFFSET, loc.getZ());

        if(flyingStand != null) updateFlying();

        spawn();
    }

    @Override
    public boolean isSpawned() {
        return stand != null;
    }

    @Override
    public void despawn() {
        this.active = true;
        // Seat and rider stand are hidden only while the wearer is online; afterwards the main
        // stand is hidden from data's player or destroyed together with the flying stand.
        if(wardrobe.getPlayer() != null && wardrobe.getPlayer().isOnline()) {
            // Despawn
            if(wardrobe.isSpecialized()) {
                if(riderStand != null) riderStand.hideFrom(data.getPlayer());
                if(seat != null) seat.hideFrom(data.getPlayer());
            }else {
                if(headItem != null) {
                    riderStand.hideFrom(wardrobe.getPlayer());
                    seat.hideFrom(wardrobe.getPlayer());
                }
            }
        }

        if(wardrobe.isSpecialized()) {
            stand.hideFrom(data.getPlayer());
        }else {
            stand.destroy();
            if(flyingStand != null) flyingStand.destroy();
        }
    }

    /**
     * The height is set per player right before each send: 2.3 above the entity for clients
     * ViaVersionHelper reports as new protocol, 1.8 for the rest.
     */
    private void updateSeatedPlayers() {
        if (flyingStand == null || wardrobe.entity == null) return;
        List<Player> playerList = PacketHelper.getHandler().getTrackers(wardrobe.entity, false);

        for (Player player : playerList) {
            flyingStand.setPosition(wardrobe.entity.getLocation().getX(),
                    wardrobe.entity.getLocation().getY() + (ViaVersionHelper.isNewProtocol(player) ? 2.3f : 1.8f),
                    wardrobe.entity.getLocation().getZ());
            flyingStand.setYaw(RotationUtil.offsetFromLocation(wardrobe.getLocation(), 1.8f).getYaw());
            flyingStand.sendTeleportTo(player);
        }
    }

    /**
     * Only for player wardrobes and throws otherwise; re-links the seat to both stands when they
     * exist, then spawns the main stand for the wardrobe entity.
     */
    public void unmount() {
        Player player = wardrobe.getPlayer();
        if(player == null) throw new RuntimeException("Not a player!");

        if(riderStand != null && seat != null) {
            seat.showFirst(player, stand.entityId);
            seat.showLast(player, riderStand.entityId);
        }

        stand.spawnFor(wardrobe.entity);
    }

    /**
     * Does nothing without a head item or when data is set; for a player wardrobe it hides the
     * main stand's helmet from the wearer, who sees the head item through the rider stand.
     */
    public void mountPlayer() {
        if(headItem == null || data != null) { return;}
        if(wardrobe.isPlayer()) {
            stand.hideHelmetFrom(wardrobe.getPlayer());
        }
    }
}
