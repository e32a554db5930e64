/*
 * Locks and hides a player's cosmetics when they start using a riptide trident. Each incoming
 * block-place packet names a hand; the item in that hand must be a trident with riptide, and
 * cosmetics must be enabled and unlocked. Cosmetics are then locked and disabled, and
 * scheduleUnlock checks every 20 ticks whether they can be restored.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class RiptidePacketListener extends PacketAdapter
{
    final PlayerCosmeticListener listener;

    RiptidePacketListener(PlayerCosmeticListener listener, AdapterParameteters params)
    {
        super(params);
        this.listener = listener;
    }


    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        if (event.isCancelled() || event.isPlayerTemporary()) return;
        PacketContainer packet = event.getPacket();

        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null) return;

        // Skipping locked players means repeated packets while charging do not start extra unlock
        // chains; cosmetics disabled for other reasons are left alone.
        if (ecos.isCosmeticsDisabled() || ecos.isLocked()) return;

        ItemStack item;
        // Index 0 of the hand field decides which hand's item is inspected.
        EnumWrappers.Hand hand = packet.getHands().read(0);
        if (hand == EnumWrappers.Hand.MAIN_HAND)
            item = player.getInventory().getItemInMainHand();
        else
            item = player.getInventory().getItemInOffHand();

        if (item.getType() != Material.TRIDENT) return;
        if (!CosmeticNbt.hasEnchantment(item, Enchantment.RIPTIDE)) return;

        ecos.setLocked(true);
        ecos.disableCosmetics();
        // Every 20 ticks while the hand is still raised, the check repeats; once the player is
        // neither charging nor mid-riptide, it unlocks. Mid-riptide, the PlayerRiptideEvent timer
        // handles that case.
        scheduleUnlock(player, ecos);
    }

    /**
     * Each run either stops (mid-riptide), reschedules itself (hand still raised), or unlocks and
     * re-enables cosmetics.
     */
    private void scheduleUnlock(Player player, EntityCosmetics ecos)
    {
        Scheduler.runLater(() ->
        {
            if (player.isRiptiding()) return;
            if (player.isHandRaised())
            {
                scheduleUnlock(player, ecos);
                return;
            }
            ecos.setLocked(false);
            ecos.enableCosmetics();
        }, 20L);
    }

}
