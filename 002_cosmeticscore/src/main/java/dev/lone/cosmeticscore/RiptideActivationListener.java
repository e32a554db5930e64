package dev.lone.cosmeticscore;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * On item use with a riptide trident, hides cosmetics until the riptide ends.
 */
class RiptideActivationListener extends PacketAdapter
{
    final WardrobeListener owner;

    RiptideActivationListener(WardrobeListener owner, PacketAdapter.AdapterParameteters params)
    {
        super(params);
        this.owner = owner;
    }

    @Override
    public void onPacketReceiving(PacketEvent packetEvent)
    {
        if (packetEvent.isCancelled() || packetEvent.isPlayerTemporary())
            return;
        PacketContainer packet = packetEvent.getPacket();
        Player p = packetEvent.getPlayer();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
        if (holder == null)
            return;

        // Emotes and swaps take priority; neither riptide state nor visibility is touched during
        // them.
        if (holder.isEmoting())
            return;

        if (holder.isSwapping())
            return;

        //Check if the used item is a riptide trident
        ItemStack item;
        // Checks the hand named in the packet, since a trident can be held in either hand.
        if (packet.getHands().read(0) == EnumWrappers.Hand.MAIN_HAND)
            item = p.getInventory().getItemInMainHand();
        else
            item = p.getInventory().getItemInOffHand();

        if (item.getType() != Material.TRIDENT || !ItemUtil.hasEnchantment(item, Enchantment.RIPTIDE))
            return;

        holder.setRiptideActive(true);
        holder.hideCosmetics();

        // Every 20 ticks while the player is still charging, the check repeats; once the player
        // is neither charging nor riptiding, the charge was abandoned, so cosmetics come back;
        // when riptiding, the riptide event handler restores them later.
        scheduleRiptideCheck(p, holder);
    }

    private void scheduleRiptideCheck(Player p, CosmeticHolder holder)
    {
        TaskScheduler.runLater(() ->
        {
            if (p.isRiptiding())
                return;
            if (p.isHandRaised())
            {
                scheduleRiptideCheck(p, holder);
                return;
            }
            holder.setRiptideActive(false);
            holder.showCosmetics();
        }, 20);
    }
}
