/*
 * Runs one player's wardrobe session: the player looks through a spectator camera at an actor
 * entity that wears their cosmetics, while an armor stand in front serves as a cursor. enter sets
 * the holder's inWardrobe and frozen flags, then after a delay starts the camera, spawns the
 * actor, copies the coloured cosmetics onto it and builds the cursor stand and placeholder before
 * opening the menu. While inside, updateCursor moves the cursor with head movement and swaps its
 * helmet between the scroll and pointer items. onRotate either turns the actor, when the cursor is
 * near the centre, or moves the camera. exit and exitAsync reverse this by copying cosmetics back
 * with a permission check, saving, and unregistering the actor.
 */
package dev.lone.cosmeticscore.main;

import java.util.List;

import lonelibs.net.kyori.adventure.key.Key;
import lonelibs.net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.actor.CosmeticActor;
import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;

public class Wardrobe
{
    SpectatorSession camera;
    AbstractArmorStand armorStandEntity;
    FakeEntity scrollPlaceholder;
    CosmeticActor actor;
    /**
     * Holder registered for the actor entity; restoreEntities copies its cosmetics back to the
     * player.
     */
    WardrobeCosmetic cosmeticTracker;
    Player player;
    final EntityCosmetics cosmetic;
    Location enterLocation;
    Location originLocation;
    boolean hadInventoryAccess;
    /**
     * Previous normalized yaw and raw pitch, which updateCursor uses to compute deltas.
     */
    float lastYaw = 0, lastPitch = 0;
    private Location anchorLocation;
    /**
     * Camera-to-actor distance at entry; moveForward never goes farther than this.
     */
    double maxRadius;
    /**
     * Cursor offset from the anchor, with x kept within -4..4 and y within (-1, 2].
     */
    Position cursorOffset = new Position();
    /**
     * Tracks which helmet item the cursor stand is showing.
     */
    WardrobeMode mode = WardrobeMode.DEFAULT;
    /** True if the last rotation delta was positive */
    public boolean turningRight;
    private long enterTime;
    /**
     * True from enter until the delayed setup finishes.
     */
    boolean transitioning;
    public WardrobeMenu pointerTask;

    public Wardrobe(EntityCosmetics cosmetic)
    {
        camera = SpectatorSession.getInstance();
        player = cosmetic.getPlayer();
        this.cosmetic = cosmetic;
    }

    public void enter(Location enterLocation2, Location anchor)
    {
        // These flags are set at once, so during the delay the manager's medium task skips this
        // holder and the slowest task skips it while it is frozen.
        transitioning = true;
        cosmetic.inWardrobe = true;
        cosmetic.frozen = true;

        // Show the HUD overlay, then set up the wardrobe after its delay
        if (Settings.hudEnabled)
            showHud(player, false);

        // The delay is 12 with the HUD shown and 0 otherwise.
        Scheduler.runLater(() ->
        {
            this.enterLocation = enterLocation2;
            this.originLocation = enterLocation2.clone();
            camera = SpectatorSession.getInstance();
            camera.start(player, enterLocation2);
            lastYaw = enterLocation2.getYaw();
            lastPitch = enterLocation2.getPitch();

            // When the hook check returns true, the state is set to false and hadInventoryAccess
            // records this for exitAsync.
            if (PluginHooks.novaHooked && NovaHook.isWailaDisabled(player))
            {
                hadInventoryAccess = true;
                NovaHook.setWailaState(player, false);
            }

            actor = CosmeticActor.forPlayer(player);
            actor.moveTo(anchor);
            actor.show(player);
            actor.setYaw(anchor.getYaw());
            actor.sendTeleport(player);
            actor.applyDefaults(player);
            actor.sendAnimation(player);
            actor.sendAnimation(player);
            actor.sendAnimation(player);

            Entity entity = actor.getEntity();

            // The actor gets its own holder, linked back to this wardrobe.
            this.cosmeticTracker = (WardrobeCosmetic) CosmeticsManager.instance.getOrCreateWardrobeCosmetic(entity, this);

            // Cosmetics are copied onto the actor without a permission check and only then removed
            // from the player's holder.
            for (EquippedCosmetic serverEntity : cosmetic.getCosmetics()) {
                CosmeticsManager.instance.applyColorTo(serverEntity, entity, false);
            }

            cosmetic.removeAllCosmetics();

            // The starting distance between actor and camera caps later camera moves.
            this.maxRadius = actor.getData().distanceTo(camera.getState());
            this.anchorLocation = computeAnchor(enterLocation2);
            armorStandEntity = AbstractArmorStand.create(player, anchorLocation, true);
            armorStandEntity.showTo(player);
            armorStandEntity.sendHelmetTo(player, Settings.scrollItem);
            armorStandEntity.setHeadPose(player, enterLocation2.getPitch(), 0 , 0);
            armorStandEntity.sendMetadataTo(player);
            this.mode = WardrobeMode.SCROLL;

            // The placeholder is created at the player's location and shown only to them.
            this.scrollPlaceholder = FakeEntity.create(player.getLocation());
            scrollPlaceholder.setSize(50);
            scrollPlaceholder.showTo(player);

            transitioning = false;
            cosmetic.inWardrobe = true;
            pointerTask = new WardrobeMenu(this);
            // The menu opens here only when the holder's enabled flag is false.
            if (!cosmetic.enabled)
                pointerTask.openWardrobe();
            // Unfrozen last, once every wardrobe entity exists.
            cosmetic.frozen = false;
        }, Settings.hudEnabled ? 12 : 0);
    }

    public void restoreEntities()
    {
        // The permission check applies here, so only cosmetics the player may wear are coloured
        // onto them.
        for (EquippedCosmetic serverEntity : cosmeticTracker.getCosmetics()) {
            CosmeticsManager.instance.applyColorTo(serverEntity, cosmetic.entity, true);
        }
        CosmeticsPersistence.getInstance().save(cosmetic.entity);
        // actor is still null if exit runs before the delayed setup has created it.
        if (actor != null) {
            CosmeticsManager.instance.stopCosmetic(actor.getEntity());
            CosmeticsManager.instance.unregister(actor.getEntity());
            actor.hide(player);
        }
    }

    public void exit()
    {
        // Synchronous exit: teleport first, then restore cosmetics, stop the camera and hide the
        // wardrobe entities.
        this.cosmetic.inWardrobe = false;

        teleportToExit();
        restoreEntities();
        camera.stop();
        armorStandEntity.hideFrom(player);
        scrollPlaceholder.hideFrom(player);
        player.updateInventory();
        PacketManager.getNmsHandler().setFlag(player, true);

        PacketManager.getNmsHandler().refreshPlayer(player);
    }

    private void teleportToExit()
    {
        // No teleport happens when the exit has no world, and if the exit is too near the enter
        // area a warning is logged instead.
        if (Settings.getExitLocation().getWorld() != null)
        {
            if (!Settings.isExitTooNear())
                player.teleport(Settings.getExitLocation());
            else
                Log.warn("Exit location too near the enter area. Fix it in config.yml!");
        }
    }

    public void exitAsync()
    {
        // With the HUD, the inventory refresh comes from showHud after 20; without it, the refresh
        // runs after 2.
        if (Settings.hudEnabled)
            showHud(player, true);
        else
            Scheduler.runLater(() -> {
                player.updateInventory();
            }, 2);

        // Cleared at once, so the manager's tasks treat the player as outside while the delayed
        // teardown runs.
        this.cosmetic.inWardrobe = false;

        Scheduler.runLater(() ->
        {
            teleportToExit();
            camera.stop();
            armorStandEntity.hideFrom(player);
            scrollPlaceholder.hideFrom(player);
            PacketManager.getNmsHandler().setFlag(player, true);

            restoreEntities();

            // The holder is ticked and its location updated right after the restore, and again 5
            // later after the player refresh.
            cosmetic.tick();
            cosmetic.updateLocation();
            cosmetic.updateLocation();

            Scheduler.runLater(() ->
            {
                // Show players again and refresh bindings
                PacketManager.getNmsHandler().refreshPlayer(player);

                if (hadInventoryAccess && PluginHooks.novaHooked && !NovaHook.isWailaDisabled(player))
                {
                    NovaHook.setWailaState(player, hadInventoryAccess);
                }

                cosmetic.tick();
                cosmetic.updateLocation();
                cosmetic.updateLocation();
            }, 5);
        }, Settings.hudEnabled ? 12 : 0);
    }

    public static void showHud(Player p, boolean showInventory)
    {
        // Clears the hotbar, then sends a title with timings 10, 5, 10 whose text uses the font
        // with key z_cosmetics:various.
        PacketHelper.clearHotbar(p);

        PacketHelper.getHandler().sendTitlePacket(p, 10, 5, 10, Component.text("\u244a").font(Key.key("z_cosmetics:various")));
        if (showInventory)
        {
            Scheduler.runLater(p::updateInventory, 20);
        }

    }

    public void setVisibility(Visibility visibility)
    {
        if (armorStandEntity == null)
            return;

        if (visibility == Visibility.HIDE)
        {
            armorStandEntity.hideHelmetFrom(player);
        }
        else
        {
            // Showing resends the helmet item that matches the current mode.
            switch (mode)
            {
                case SCROLL -> armorStandEntity.sendHelmetTo(player, Settings.scrollItem);
                case POINTER -> armorStandEntity.sendHelmetTo(player, Settings.pointerItem);
                case DEFAULT -> armorStandEntity.sendHelmetTo(player, Settings.defaultItem);
            }
        }
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    public void onRotate(float yaw)
    {
        // Nothing happens when both rotation and movement are turned off in settings.
        if (!Settings.rotationEnabled && !Settings.movementEnabled)
            return;

        if (isCursorNearCenter())
        {
            if (!Settings.rotationEnabled)
                return;

            // A yaw step of 1 turns the actor by 20 degrees; the negative sign makes turning left
            // give a negative delta.
            float delta = -(yaw * 20);
            // Example: a step of -1 gives delta 20, so turningRight is true and the head is sent
            // at head yaw plus 45.
            this.turningRight = delta > 0f;
            float wardrobeRotation = actor.getYaw() + delta;
            actor.setYaw(wardrobeRotation);
            // The head yaw is offset 45 degrees towards the turn direction.
            actor.sendHeadRotation(player, actor.getHeadYaw() + (turningRight ?  45 : -45));
            actor.sendTeleport(player);
            // Updating the tracker location keeps the actor's cosmetics with its new yaw.
            cosmeticTracker.updateLocation();
            return;
        }
        if (!Settings.movementEnabled)
            return;
        // Away from the centre the step moves the camera instead; a step of 1 moves it 0.5 along
        // its look direction.
        moveForward(yaw / 2);
    }

    void moveForward(float distance)
    {
        AbstractArmorStand cameraStand = this.camera.getArmorStand();
        if (cameraStand == null)
            return;

        Location loc2 = cameraStand.getLocation();
        // The candidate position is the stand location pushed by distance along its normalized
        // look direction.
        Location pos = loc2.add(loc2.getDirection().normalize().multiply(distance));
        double distance2 = actor.getData().distanceTo(new Position(pos));

        // Ignore moves that get too close to or too far from the entity
        if (distance2 <= Settings.maxWardrobeDistance || distance2 > maxRadius)
            return;

        cameraStand.setPositionAndRotation(pos.getX(), pos.getY(), pos.getZ(), pos.getPitch(), pos.getYaw());
        cameraStand.sendTeleportTo(player);
    }

    public void updateCursor()
    {
        if (armorStandEntity == null)
            return;

        Location loc = player.getLocation();
        // Yaw is normalized before the delta, and the last values are stored before the checks, so
        // a jump across 0/360 (for example 359 to 1, giving -358) is dropped once and the next
        // delta is small again.
        float yawDelta = normalizeYaw(loc.getYaw()) - lastYaw;
        float pitchDelta = (loc.getPitch()) - lastPitch;
        lastYaw = normalizeYaw(loc.getYaw());
        lastPitch = (loc.getPitch());

        // Ignore large horizontal head rotations
        if (yawDelta > 60f || yawDelta < -60f)
            return;

        // Ignore this update if no relevant move happened
        if (yawDelta == 0f && pitchDelta == 0f)
            return;

        // The mode switch uses the cursor position from before this update.
        if (isCursorNearCenter())
        {
            if (mode != WardrobeMode.SCROLL)
            {
                armorStandEntity.sendHelmetTo(player, Settings.scrollItem);
                this.mode = WardrobeMode.SCROLL;
            }
        }
        else
        {
            if (mode != WardrobeMode.POINTER)
            {
                armorStandEntity.sendHelmetTo(player, Settings.pointerItem);
                this.mode = WardrobeMode.POINTER;
            }
        }

        // Example: a yaw delta of 5 adds 0.25 to x, and a pitch delta of 4 subtracts 0.2 from y. A
        // step that would leave the range is dropped, not clamped.
        double newX = cursorOffset.x + yawDelta/20f;
        if (newX >= -4 && newX <= 4)
            cursorOffset.x = newX;
        double newY = cursorOffset.y - pitchDelta/20f;
        if (newY > -1 && newY <= 2)
            cursorOffset.y = newY;

        // The offset is applied to a copy of the anchor, with x moved relative to the anchor's
        // yaw.
        Location l = anchorLocation.clone();
        RotationUtil.moveRelativeToYaw(l, 0, -cursorOffset.x);
        l.setY(l.getY() + cursorOffset.y);
        armorStandEntity.teleportTo(l);
        armorStandEntity.sendTeleportTo(player);
    }

    public float normalizeYaw(float yaw)
    {
        // Shifts by -90 and wraps into 0..360; Java % keeps the sign, so yaw 45 gives -45 and then
        // 315.
        float normalized = (yaw - 90) % 360;
        if (normalized < 0)
            normalized += 360;

        return normalized;
    }

    public boolean isCursorNearCenter()
    {
        if (armorStandEntity == null)
            return false;

        // Near the centre means within 0.9 horizontally of the actor and between 1.6 below and 0.1
        // above it; for example, 0.5 away and 1.0 below counts.
        Position playerPos = actor.getData();
        Position cursorPos = armorStandEntity.getPosition().copy();

        Position fixLocation = actor.getData();
        double horizontalDistance = playerPos.distanceXZTo(cursorPos);
        double verticalDiff = armorStandEntity.getPosition().y - fixLocation.y;

        return horizontalDistance <= 0.9d &&
                verticalDiff >= -1.6 &&
                verticalDiff <= 0.1;
    }

    Location computeAnchor(Location rotation)
    {
        // Place the anchor along the look direction, at the actor's distance projected on it
        Vector yawDepth = rotation.getDirection();
        // The dot product projects the camera-to-actor vector onto the look direction; an actor 3
        // ahead gives an anchor 3 along that direction from the enter location.
        double spaceBetweenSpectatorAndPlayer = actor.getData().subtract(camera.getState()).toVector().dot(yawDepth);
        Location newPos = enterLocation.clone().add(yawDepth.normalize().multiply(spaceBetweenSpectatorAndPlayer));
        newPos.setYaw(rotation.getYaw());

        return newPos;
    }

    public Player getPlayer()
    {
        return player;
    }

    public void markEnterTime()
    {
        enterTime = System.currentTimeMillis();
    }

    public boolean isRecentlyEntered()
    {
        Log.debug(System.currentTimeMillis() - enterTime);
        // True within 100 ms of markEnterTime; before any mark enterTime is 0, so the result is
        // false.
        return System.currentTimeMillis() - enterTime <= 100;
    }

    public void hideLater()
    {
        // Opens the hats menu if a menu exists, then hides the cursor helmet.
        Scheduler.run(() ->
        {
            if (pointerTask != null)
                pointerTask.openHats();
            this.setVisibility(Visibility.HIDE);


        });
    }
}
