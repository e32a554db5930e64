/*
 * Makes an ItemsAdder model float beside the wardrobe entity and follow it, optionally tied to it
 * by a fake leash entity. spawn picks a random offset, places and spawns the model once, faces it
 * towards the wardrobe and sets up the leash on a bone. tick eases the stored location toward the
 * offset target each call with pitch, yaw, drift and bobbing, then moves the leash point with it.
 * When data is null the model and leash go to the world, otherwise only to data's player.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.itemsadder.api.CustomEntity;

import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ItemsAdderLeashCosmetic  extends ItemsAdderCosmetic  {

    private static final double HEIGHT_OFFSET = 1.5;
    private static final double SMOOTHING = 0.1;

    ItemsAdderMobCosmetic settings;

    private dev.lone.cosmeticscore.nms.entity.FakeEntity leash;

    private CustomEntity.Bone bone;

    private Vector offset;
    private Location location;

    public ItemsAdderLeashCosmetic(EntityCosmetics entityCosmetics, ItemsAdderMobCosmetic settings, String entityName) {
        super(entityCosmetics, settings, entityName);
        this.settings = settings;
    }

    @Override
    public void spawn() {
        linkWardrobe();
        // Below, spread grows with the number of leash cosmetics on the wardrobe: with three it is
        // 1.4, so x and z offsets fall in [1.4, 3.4) and y in [0, 1); a single one gives spread 0.
        if(!wardrobe.hasEntity()) return;

        // Random offset
        double spread = (wardrobe.getCosmeticsOfType(ItemsAdderLeashCosmetic.class).size() - 1) * 0.7;
        // The offset is rerolled on every spawn call, while the location below is only set when
        // it is still null, so a new offset shows up only through later applyOffset calls.
        offset = new Vector(
                Math.random()*2 + spread,
                Math.random()*1,
                Math.random()*2 + spread
        );

        if(location == null) {
            location = applyOffset(wardrobe.getLocation());
        }

        // The model is spawned only once; later spawn calls, such as from teleportTo, keep the
        // existing entity.
        if(entity == null) {
            if (data != null) {
                entity = CustomEntity.spawn(entityName, location,
                        List.of(data.getPlayer()), false, true, true,
                        spawned -> {});
            } else
                entity = CustomEntity.spawn(entityName, location, false, true, true);

            // When ItemsAdder returns no entity, spawn stops here with a warning and leaves bone
            // and leash unset.
            if(entity == null){
                Log.warn("Failed to spawn custom entity '%s'! customEntity is null.".formatted(entityName));
                return;
            }

            // Set color
            setColor(colorValue);
        }

        location.setWorld(wardrobe.getWorld());

        // Turns the stored location to face the wardrobe before the leash is placed.
        location = alignYaw();

        if(settings.enabled) {
            // The leash hangs from the bone named leash_pivot when the model has it, and the fake
            // leash entity is created only once, at that bone's location.
            bone = entity.getBone("leash_pivot");
            if(bone == null) {
                // Get last bone
                bone = entity.getBone(entity.getBones().size()-1);
            }
            if(leash == null) {
                leash = FakeEntity.create(bone.getLocation());
            }

            updateLeash();
        }
    }

    /**
     * Does nothing until spawn has set both leash and bone; otherwise moves the leash above the
     * bone, shows it to the world or to data's player, plays the bone's animation and passes the
     * wardrobe entity id to the animate call.
     */
    private void updateLeash() {
        if(leash == null || bone == null){
            return;
        }

        // Move leash point
        leash.teleportTo(getLeashPoint());

        if(data == null) {
            leash.moveToWorld(wardrobe.getWorld());
        }else {
            leash.showTo(data.getPlayer());
            leash.sendTeleportTo(data.getPlayer());
        }

        // Start animating
        leash.playAnimation(bone.getId());
        if(data == null) {
            leash.animateInWorld(wardrobe.getWorld(), wardrobe.getEntityId());
        }else {
            leash.animateFor(data.getPlayer(), wardrobe.getEntityId());
        }
    }

    /**
     * Used by showTo to send the existing leash and its animation to one player.
     */
    private void showLeashTo(Player player) {
        if(leash == null || bone == null){
            return;
        }

        leash.showTo(player);
        leash.animateFor(player, wardrobe.getEntityId());
    }

    /**
     * The target copy takes the model's own height, so the yaw depends only on horizontal
     * position; the stored location is changed in place and returned.
     */
    private Location alignYaw() {
        // Spawn while looking towards the target
        Location target = wardrobe.getLocation();
        target.setY(location.getY());
        location.setYaw((float) RotationUtil.getYawBetween(location, target));// Update the yaw to face the target
        return location;
    }

    @Override
    public void tick() {
        // Besides stopping after despawn, tick waits for a spawned entity and a known wardrobe
        // velocity.
        if(active) return;
        if(entity == null) return;

        Vector velocity = wardrobe.getVelocity();
        if(velocity == null) return;

        Location target = applyOffset(wardrobe.getLocation());
        // A target in another world or 20 or more blocks away makes the model jump there, and the
        // leash is rebuilt by updateLeash after a delay of 20.
        if(isTooFar(location, target)) {
            // Instant move
            location = target.clone();
            if(settings.enabled) {
                Scheduler.runLater(this::updateLeash, 20);
            }
        }
        RotationUtil.smoothTowards(location, target, SMOOTHING);

        double distance = location.distance(target);

        // The pitch goal is the wardrobe distance times about -62.2 (0.28 × 10 / -45 × 1000): a
        // distance of 0.3 gives about -18.7, the pitch moves 10% toward it per call, and Math.max
        // keeps it from going below -45.
        double bodyPitch = wardrobe.getDistance();

        // Pitch
        location.setPitch(Math.max( (float) RotationUtil.lerp(location.getPitch(),
                (float) (bodyPitch * 0.28 * 10.0 / -45.0 * 1000.0), 0.1), -45.0f));

        // Yaw
        if(distance > 0.2) {
            // Yaw turns toward the target only beyond 0.2 blocks, with factor 0.1 beyond 1.5
            // blocks and 0.01 closer in.
            location.setYaw((float) RotationUtil.lerpAngle(location.getYaw(),
                    RotationUtil.getYawBetween(location, target), distance > 1.5 ? 0.1 : 0.01));
        }

        if(!RotationUtil.isNearZero(velocity)) {
            // While the wardrobe moves, a model more than 8 blocks away is pushed by 1.2 times the
            // velocity; a closer one is pulled back by 0.05 times it so it trails.
            if (distance > 8) {
                location = location.add(new Vector(velocity.getX(), velocity.getY(), velocity.getZ()).multiply(1.2));
            } else {
                location = location.add(new Vector(velocity.getX(), velocity.getY(), velocity.getZ()).multiply(-0.05));
            }
        }else {
            // Do idle shit
            location.setYaw((float) (RotationUtil.lerpAngle(location.getYaw(),
                    (float) (location.getYaw() + Math.sin(0.01 * CosmeticsManager.tickCount) * 0.2), 0.1)));

            location.setPitch((float) (location.getPitch() + Math.sin(0.01 * CosmeticsManager.tickCount) * 0.05));
        }

        // Move up and down
        location.setY(location.getY() + Math.sin(0.07 * CosmeticsManager.tickCount)*0.01);

        // The entity is teleported on every call; the sine bob above shifts it by at most 0.01 per
        // call.
        entity.teleport(location);

        // Update leash point
        if(settings.enabled) {
            // The leash point is recomputed from the moved bone and sent to the world or to data's
            // player.
            leash.teleportTo(getLeashPoint());
            if(data == null) {
                leash.teleportInWorld();
            }else {
                leash.sendTeleportTo(data.getPlayer());
            }
        }
    }

    /**
     * Mutates and returns the given location. Example: base y 64 and offset y 0.5 give 65.5 from
     * rotateOffset, then 67.0, or 66.0 while the player sneaks.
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
     * Turns the offset by the base yaw: rad is minus the yaw minus 45 degrees, x is scaled by its
     * sine and z by its cosine. Example: yaw 0 gives -45 degrees, so an offset of (2, 0.5, 2)
     * moves x by about -1.41 and z by about +1.41.
     */
    void rotateOffset(Location base, Vector offset)
    {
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
        if(leash != null) {
            leash.hideFrom(player);
        }
        if(entity != null) {
            entity.removeViewer(player);
        }
    }

    @Override
    public void teleportTo(Location newLoc) {
        // A null target is ignored, and cloning keeps the caller's location unchanged.
        if(newLoc == null) return;

        // Update the location
        location = newLoc.clone();
        // The clone is offset in place, and spawn then reuses this location instead of building
        // a new one, because it is no longer null.
        applyOffset(location);

        spawn();
        if(entity != null) {
            entity.teleport(location);
        }
    }

    @Override
    public void showTo(Player player) {
        // Specialized models belong to data's player alone, so no one else is sent them.
        if(wardrobe.isSpecialized()) return;

        if(entity != null) {
            entity.respawn(player);
        }

        // Re-send leash
        showLeashTo(player);
    }

    /**
     * A world-wide leash has its effect cleared and is destroyed, while a per-player leash is
     * cleared and hidden for data's player only; clearing both fields lets a later spawn create
     * them again.
     */
    @Override
    public void despawn() {
        this.active = true;

        if(entity != null) {
            entity.destroy();
            entity = null;
        }

        if(leash != null) {
            if(data == null) {
                leash.clearEffectInWorld(wardrobe.getWorld(), leash.entityId);
                leash.destroy();
            }else {
                leash.clearEffectFor(data.getPlayer(), leash.entityId);
                leash.hideFrom(data.getPlayer());
            }
            leash = null;
        }
    }

    /**
     * Works on a copy of the bone location raised by a fixed height, so the bone itself is not
     * moved.
     */
    private Location getLeashPoint() {
        Location point = bone.getLocation().clone();
        point.add(0, 1.8050000000000002, 0);
        return point;
    }

    /**
     * The world check comes first because Bukkit's Location.distance throws for locations in
     * different worlds; Objects.equals also handles null worlds.
     */
    public boolean isTooFar(Location loc1, Location loc2) {
        if(!Objects.equals(loc2.getWorld(), loc1.getWorld())) return true;
        return loc2.distance(loc1) >= 20;
    }

    /**
     * Only destroys the leash entity; the field and the model are left as they are.
     */
    public void removeLeash() {
        if(leash != null) {
            leash.destroy();
        }
    }
}
