/*
 * Declares what a server-version adapter must do for cosmetics: send moves, attach and clear
 * effects by entity id, build mount packets, send equipment and slot items, and hide or show
 * entities and players. The default methods only route convenience calls into the abstract ones,
 * so an adapter need implement just those.
 */
package dev.lone.cosmeticscore.nms.mount;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public interface NmsPacketHandler
{
    void sendMove(Player player, Location from, Location to);

    void sendAttachToWorld(World world, int entityId, int animation);

    void sendAttach(Player player, int entityId, int animation);

    void clearEffectFor(Player player, int entityId);

    void clearEffectInWorld(World world, int entityId);

    Object sendIntPacket(int animation, int entityId);

    /**
     * Mount packet by ids as the 1.20.6+ adapters build it: merge adds the passenger to the ones
     * recorded for the vehicle (PacketManager.mergePassengers), otherwise it is the only one. The
     * older adapters have only the plain packet.
     */
    default Object sendIntPacket(boolean merge, int vehicle, int passenger)
    {
        // Merge is ignored here; the vehicle id goes in the animation position and the passenger
        // in the entityId position.
        return sendIntPacket(vehicle, passenger);
    }

    Object createMountPacket(Object packet, int... data);

    void sendEquipment(Player player, Entity entity, final ItemStack item, final EquipmentSlot slot);

    default void sendEquipment(Player player, LivingEntity entity, final EquipmentSlot slot)
    {
        // Sends the item the entity holds in that slot at call time.
        sendEquipment(player, entity, entity.getEquipment().getItem(slot), slot);
    }

    void sendItemSlot(Player player, ItemStack item, int slot);

    void setPreviewMode(Entity entity, boolean visible);

    void setFlag(Player player, boolean visible);

    int getTrackingRange(World world);

    default void sendInvisible(Player player, Entity entity)
    {
        // A single AIR stack serves all six slots, making the entity look empty-handed and
        // unarmoured to this player only; the entity's own equipment is not touched here.
        final ItemStack air = new ItemStack(Material.AIR);
        sendEquipment(player, entity, air, EquipmentSlot.HEAD);
        sendEquipment(player, entity, air, EquipmentSlot.CHEST);
        sendEquipment(player, entity, air, EquipmentSlot.LEGS);
        sendEquipment(player, entity, air, EquipmentSlot.FEET);
        sendEquipment(player, entity, air, EquipmentSlot.OFF_HAND);
        sendEquipment(player, entity, air, EquipmentSlot.HAND);
    }

    void hideEntity(Entity entity);

    void resetPlayer(Player player);

    void showEntity(Entity item);

    void refreshPlayer(Player player);
}
