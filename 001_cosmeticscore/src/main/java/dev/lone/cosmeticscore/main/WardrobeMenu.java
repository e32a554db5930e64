package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import fr.mrmicky.fastinv.FastInv;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The wardrobe's menus: a how-to screen on the first visit, and the cosmetics to try on the
 * mannequin.
 */
public class WardrobeMenu
{
    final Wardrobe wardrobe;

    public WardrobeMenu(Wardrobe wardrobe)
    {
        this.wardrobe = wardrobe;
    }

    /**
     * Opening it sets skip_tutorial, so it is shown once; its item leads to the cosmetics.
     */
    public void openWardrobe()
    {
        ArmorStandSpawner lang = Main.getInstance().backupStore;
        ItemStack help = new ItemStack(Material.PAPER);
        CosmeticNbt.setDisplayName(help, lang.getMessage("wardrobe-tutorial-title"));
        CosmeticNbt.setLore(help, List.of(
                lang.getMessage("wardrobe-tutorial-look"),
                lang.getMessage("wardrobe-tutorial-scroll"),
                lang.getMessage("wardrobe-tutorial-click"),
                lang.getMessage("wardrobe-tutorial-sneak")));

        // A single row of 9 slots; slot 4 is the middle.
        FastInv menu = new FastInv(9, lang.getMessage("wardrobe-tutorial-title"));
        menu.setItem(4, help, e -> openHats());
        // Set before the menu opens, so closing it without a click still counts as shown.
        wardrobe.cosmetic.enabled = true;
        menu.open(wardrobe.getPlayer());
    }

    /**
     * Lists the cosmetics the player may see; a click puts the cosmetic on the mannequin, or takes
     * it off when the mannequin already wears it.
     */
    public void openHats()
    {
        Player player = wardrobe.getPlayer();
        FastInv menu = CosmeticNbt.createInventory();
        int slot = 0;
        for (Cosmetic cosmetic : CosmeticsManager.instance.cosmeticDefinitions.values())
        {
            // Cosmetics past the menu's size are left out. The order follows the definitions map's
            // iteration.
            if (slot >= menu.getInventory().getSize())
                break;
            // Hidden cosmetics take no slot, so visible ones stay packed from slot 0.
            if (!CosmeticsManager.canSeeUi(player, cosmetic))
                continue;
            menu.setItem(slot++, cosmetic.guiItem, e -> toggle(cosmetic));
        }
        menu.open(player);
    }

    private void toggle(Cosmetic cosmetic)
    {
        WardrobeCosmetic mannequin = wardrobe.cosmeticTracker;
        // Null means the mannequin does not wear it yet, so the click adds it.
        EquippedCosmetic worn = mannequin.findCosmeticOf(cosmetic);
        if (worn != null)
            mannequin.removeCosmetic(worn);
        else
            cosmetic.createCosmetic(mannequin.getEntity());
    }
}
