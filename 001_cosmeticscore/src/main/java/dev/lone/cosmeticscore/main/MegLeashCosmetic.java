/*
 * Makes a backend-driven model float beside the wardrobe entity and follow it, with an optional
 * fake leash placed at the backend's position. spawn picks a random offset, recreates and spawns
 * the backend when needed, sends it to viewers, faces it to the wardrobe and sets up the leash.
 * tick eases the stored location toward the offset target with pitch, yaw, drift and bobbing,
 * passes it to the backend and moves the leash. When data is null everything goes to the world,
 * otherwise only to data's player.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.nms.entity.FakeEntity;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MegLeashCosmetic extends MegCosmetic {

    private static final double HEIGHT_OFFSET = 1.5;
    private static final double SMOOTHING = 0.1;

    ModelEngineMobCosmetic settings;

    private dev.lone.cosmeticscore.nms.entity.FakeEntity leash;

    private Vector offset;
    private Location location;

    public MegLeashCosmetic(EntityCosmetics entityCosmetics, ModelEngineMobCosmetic settings, String entityName) {
        super(entityCosmetics, settings, entityName);
        this.settings = settings;
    }

    @Override
    public void spawn() {
        linkWardrobe();
        // Returns without an offset or model when the wardrobe has no entity; spread then grows
        // with the count of these cosmetics, two giving 0.7, so x and z offsets fall in [0.7,
        // 2.7).
        if (!wardrobe.hasEntity()) return;

        // Random offset
        double spread = (wardrobe.getCosmeticsOfType(MegLeashCosmetic.class).size() - 1) * 0.7;
        offset = new Vector(
                Math.random() * 2 + spread,
                Math.random() * 1,
                Math.random() * 2 + spread
        );

        // Computed only once and kept across spawn calls; teleportTo sets it before calling spawn.
        if (location == null) {
            location = applyOffset(wardrobe.getLocation());
        }

        // despawn sets meg to null, so a fresh backend is made here before the model is spawned
        // again.
        if (meg == null) {
            meg = CosmeticBackend.createImplementation();
        }

        // Spawning, colouring and sending to viewers happen only when the backend is not already
        // spawned, so repeated spawn calls leave a live model alone.
        if (!meg.isSpawned()) {
            meg.spawn(entityName, location);
            // default colour
            setColor(colorValue);
            updateViewers();
        }

        location.setWorld(wardrobe.getWorld());

        location = alignYaw();

        // The leash bone is looked up on the backend, and the fake leash is created once, at the
        // backend's position in the wardrobe's world.
        if (settings.enabled) {
            meg.findLeashBone();

            if (leash == null) {
                leash = FakeEntity.create(getOffset().toLocation(wardrobe.getWorld()));
            }

            updateLeash();
        }
    }

    /**
     * Needs both a leash and a leash bone on the backend; places the leash at the backend
     * position, shows it to the world or to data's player, then starts the animation, where any
     * failure is only logged so the caller goes on.
     */
    private void updateLeash() {
        if (leash == null || !meg.hasLeashBone()) {
            return;
        }

        // Move leash point
        leash.setPosition(getOffset());

        if (data == null) {
            leash.moveToWorld(wardrobe.getWorld());
        } else {
            leash.showTo(data.getPlayer());
            leash.sendTeleportTo(data.getPlayer());
        }

        // Start animating
        try {
            if (data == null) {
                leash.animateInWorld(wardrobe.getWorld(), wardrobe.getEntityId());
            } else {
                leash.animateFor(data.getPlayer(), wardrobe.getEntityId());
            }
        } catch (Throwable e) {
            Log.warn("Failed to initialize leash for MEG entity. Try to update MEG. If the issue still occurs please contact CosmeticsCore developer.");
        }
    }

    /**
     * Sends the existing leash and its animation to one player for showTo.
     */
    private void showLeashTo(Player player) {
        if (leash == null) {
            return;
        }

        leash.showTo(player);
        leash.animateFor(player, wardrobe.getEntityId());
    }

    private Location alignYaw() {
        // Spawn while looking towards the target
        Location target = wardrobe.getLocation();
        target.setY(location.getY());
        location.setYaw((float) RotationUtil.getYawBetween(location, target));// Update the yaw to face the target
        return location;
    }

    @Override
    public void tick() {
        if (active) return;
        // Stops after despawn, and while the backend is missing or not spawned.
        if (meg == null || !meg.isSpawned()) return;

        // Runs only when the shared counter is a multiple of 60, e.g. at 60 and 120.
        if (CosmeticsManager.tickCount % 60 == 0) {
            // Periodically resend the model to its viewers
            updateViewers();
        }

        Vector velocity = wardrobe.getVelocity();
        if (velocity == null) return;

        Location target = applyOffset(wardrobe.getLocation());
        // A target in another world or 20 or more blocks away makes the model jump there;
        // updateLeash is scheduled after a delay of 20 even with the leash disabled, and then
        // returns at once for want of a leash.
        if (isTooFar(location, target)) {
            // Instant move
            location = target.clone();
            Scheduler.runLater(this::updateLeash, 20);
        }
        RotationUtil.smoothTowards(location, target, SMOOTHING);

        double distance = location.distance(target);

        // The pitch goal is the distance times about -62.2, so 0.5 gives about -31.1; the pitch
        // moves 10% toward it per call and never below -45.
        double bodyPitch = wardrobe.getDistance();

        // Pitch
        location.setPitch(Math.max((float) RotationUtil.lerp(location.getPitch(),
                (float) (bodyPitch * 0.28 * 10.0 / -45.0 * 1000.0), 0.1), -45.0f));

        // Yaw
        if (distance > 0.2) {
            location.setYaw((float) RotationUtil.lerpAngle(location.getYaw(),
                    RotationUtil.getYawBetween(location, target), distance > 1.5 ? 0.1 : 0.01));
        }

        if (!RotationUtil.isNearZero(velocity)) {
            // While the wardrobe moves, a model beyond 8 blocks is pushed by 1.2 times the
            // velocity, a closer one pulled back by 0.05 times it.
            if (distance > 8) {
                location = location.add(new Vector(velocity.getX(), velocity.getY(), velocity.getZ()).multiply(1.2));
            } else {
                location = location.add(new Vector(velocity.getX(), velocity.getY(), velocity.getZ()).multiply(-0.05));
            }
        } else {
            // Do idle shit
            location.setYaw((float) (RotationUtil.lerpAngle(location.getYaw(),
                    (float) (location.getYaw() + Math.sin(0.01 * CosmeticsManager.tickCount) * 0.2), 0.1)));

            location.setPitch((float) (location.getPitch() + Math.sin(0.01 * CosmeticsManager.tickCount) * 0.05));
        }

        // Move up and down
        location.setY(location.getY() + Math.sin(0.07 * CosmeticsManager.tickCount) * 0.01);

        // The backend gets the new location on every call, and the leash then follows the
        // backend's position.
        meg.updateLocation(location);

        // Update leash point
        if (settings.enabled) {
            leash.setPosition(getOffset());
            if (data == null) {
                leash.teleportInWorld();
            } else {
                leash.sendTeleportTo(data.getPlayer());
            }
        }
    }

    /**
     * Specialized cosmetics update only data's player; otherwise each player the wardrobe reports
     * as viewing in its world is updated.
     */
    private void updateViewers() {
        if (data != null) {
            meg.updateViewer(data.getPlayer());
            return;
        }

        for (var player : wardrobe.getViewersInWorld()) {
            meg.updateViewer(player);
        }
    }

    /**
     * The leash is placed at the backend's current position vector, not at a bone location.
     */
    private Vector getOffset() {
        return meg.getPosition();
    }

    /**
     * Mutates and returns its argument: rotateOffset already adds 1 plus the offset height, and
     * 1.5 more is added here, or 0.5 while a player wardrobe sneaks.
     */
    private Location applyOffset(Location location) {
        rotateOffset(location, offset);
        if (wardrobe.isPlayer()) {
            // Lower the model while the player is sneaking
            double v = 1.5;
            double sneakOffset = wardrobe.isSneaking2() ? -1 : 0;

            location.setY(location.getY() + v + sneakOffset);
        } else {
            location.setY(location.getY() + 1.5);
        }
        return location;
    }

    /**
     * Example: yaw 90 gives -135 degrees, whose sine and cosine are both about -0.71, so an offset
     * of (2, 0.5, 2) moves x and z each by about -1.41.
     */
    void rotateOffset(Location base, Vector offset) {
        double rad = Math.toRadians((-1) * base.getYaw() - 45);
        double x = offset.getX() * Math.sin(rad) + base.getX();
        double y = base.getY() + 1 + offset.getY();
        double z = offset.getZ() * Math.cos(rad) + base.getZ();

        base.setX(x);
        base.setY(y);
        base.setZ(z);
    }

    @Override
    public void hideFrom(Player player) {
        if (leash != null) {
            leash.hideFrom(player);
        }
        if (meg != null && meg.isSpawned()) {
            meg.hideFrom(player);
        }
    }

    @Override
    public void teleportTo(Location newLoc) {
        if (newLoc == null) return;

        // Update the location
        location = newLoc.clone();
        applyOffset(location);

        spawn();
        // This uses meg without a null check, so it needs spawn to have created the backend,
        // which it does not do when the wardrobe has no entity.
        meg.updateLocation(location);
    }

    @Override
    public void showTo(Player player) {
        // Specialized models belong to data's player alone, so no one else is sent them.
        if (wardrobe.isSpecialized()) return;

        if (meg != null && meg.isSpawned()) {
            meg.forceShowTo(player);
        }

        // Re-send leash
        showLeashTo(player);
    }

    @Override
    public void despawn() {
        // Destroys and drops the backend so the next spawn builds a new one; the leash is cleared
        // and destroyed in the world, or cleared and hidden for data's player.
        this.active = true;

        if (meg != null && meg.isSpawned()) {
            meg.destroy();
            meg = null;
        }

        if (leash != null) {
            if (data == null) {
                leash.clearEffectInWorld(wardrobe.getWorld(), leash.entityId);
                leash.destroy();
            } else {
                leash.clearEffectFor(data.getPlayer(), leash.entityId);
                leash.hideFrom(data.getPlayer());
            }
            leash = null;
        }
    }

    public boolean isTooFar(Location loc1, Location loc2) {
        // Worlds are compared first because Location.distance throws across worlds.
        if (!Objects.equals(loc2.getWorld(), loc1.getWorld())) return true;
        return loc2.distance(loc1) >= 20;
    }

    /**
     * Destroys only the leash entity and keeps the field.
     */
    public void removeLeash() {
        if (leash != null) {
            leash.destroy();
        }
    }
}
