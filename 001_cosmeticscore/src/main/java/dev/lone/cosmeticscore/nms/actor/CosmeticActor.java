/*
 * Defines an abstract actor created for a player, whose version-specific subclasses turn rotation,
 * movement, visibility, held-item and animation requests into updates sent to chosen viewing
 * players.
 */
package dev.lone.cosmeticscore.nms.actor;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.OptionalValue;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class CosmeticActor
{
    protected static final String WARDROBE_KEY = "ca_wardrobe";

    public static String npcGroup = "cosmetics_npcs";
    public int entityId;
    protected PacketContainer container;

    /**
     * Static and package-private, so one provider is shared by every forPlayer call; it starts as
     * an OptionalValue of null.
     */
    static OptionalValue versionProvider = OptionalValue.of(null);

    public static CosmeticActor forPlayer(Player player)
    {
        // The player is passed in a one-element argument array and the result is cast, so whatever
        // create returns must be a CosmeticActor subclass.
        return (CosmeticActor) ReflectionUtils.create(CosmeticActor.class, versionProvider, new Object[]{player});
    }

    public abstract void setYaw(float angle);

    public abstract float getYaw();

    public abstract float getHeadYaw();

    public abstract void setBodyYaw(Player p, float yaw);

    public abstract void moveTo(Location location);

    public abstract Position getData();

    public abstract Entity getEntity();

    public abstract Object getHandle();

    public abstract void show(Player p);

    public abstract void hide(Player p);

    public abstract void sendHeadRotation(Player player, float angle);

    public abstract void sendLook(Player player, float angle);

    public abstract void sendTeleport(Player p);

    public abstract void setItem(Player p, ItemStack item);

    /**
     * Sends the player the head yaw and the yaw the actor holds.
     */
    public void applyDefaults(Player player)
    {
        // Head rotation is sent before the look; both angles come from the subclass getters.
        sendHeadRotation(player, getHeadYaw());
        sendLook(player, getYaw());
    }

    public abstract void sendAnimation(Player p);


}
