/*
 * Drives the wardrobe's menus on a test server, reusing WardrobeTest's join, enter, packet and
 * mannequin helpers. One test shows that the tutorial window opens only on an op's first entry and
 * that its slot 4 leads to the cosmetics menu. The other shows that the menu lists only the
 * cosmetics the player may see, and that clicking one toggles it on the mannequin without keeping
 * it after exit. menuKeys reads the open menu back as comma-joined cosmetic keys, so each check is
 * a single string comparison.
 */
package dev.lone.cosmeticscore;

import static dev.lone.cosmeticscore.WardrobeTest.enter;
import static dev.lone.cosmeticscore.WardrobeTest.join;
import static dev.lone.cosmeticscore.WardrobeTest.mannequinOf;
import static dev.lone.cosmeticscore.WardrobeTest.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EntityCosmetics;

import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WardrobeMenuTest
{
    /**
     * A fresh server for each test, started before it and shut down after it, so no player or
     * wardrobe state carries over between tests.
     */
    CraftServer server;

    @BeforeEach
    void start() throws Exception
    {
        server = TestServer.start();
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void tutorialOpensOnTheFirstVisitOnlyAndLeadsToTheCosmetics()
    {
        CraftPlayer steve = join(server, "Steve");
        steve.setOp(true);
        int from = steve.getHandle().c.sent.size();
        enter(server, steve);
        assertEquals("Wardrobe", steve.getOpenInventory().getTopInventory().getTitle());

        steve.clickSlot(4);
        // As op, both red_cap and backpack are listed, in that slot order.
        assertEquals("red_cap,backpack", menuKeys(steve));

        steve.sneak();
        server.tick(7);
        // Counting from here ignores the packets of the first visit, so an empty result below
        // means the second entry opened no window.
        from = steve.getHandle().c.sent.size();
        enter(server, steve);
        assertTrue(CosmeticsManager.instance.getCosmetic(steve).isInWardrobe());
        assertTrue(packets(steve, from, PacketPlayOutOpenWindow.class).isEmpty());
    }

    @Test
    void cosmeticsMenuListsWhatThePlayerMaySeeAndClicksTryThemOnTheMannequin()
    {
        CraftPlayer alex = join(server, "Alex");
        // Only the seeing permission for backpack is granted, so the menu below must leave red_cap
        // out.
        alex.addPermission("cosmeticscore.user.cosmetics.seeingui.backpack");
        int from = alex.getHandle().c.sent.size();
        enter(server, alex);
        alex.closeInventory();
        alex.click();
        server.tick(1);
        assertEquals("backpack", menuKeys(alex));

        // The mannequin's holder is looked up by the entity id of the player-type spawn packet
        // sent since from.
        EntityCosmetics mannequin = CosmeticsManager.instance.getCosmeticById(mannequinOf(alex, from).entityId);
        alex.clickSlot(0);
        assertTrue(mannequin.hasCosmeticNamed("backpack"));
        alex.clickSlot(0);
        assertFalse(mannequin.hasCosmeticNamed("backpack"));

        // Tried on without the wear permission: it stays in the wardrobe.
        alex.clickSlot(0);
        alex.sneak();
        server.tick(7);
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(alex);
        assertFalse(holder.isInWardrobe());
        assertFalse(holder.hasCosmeticNamed("backpack"));
        assertEquals(0, server.getErrorCount());
    }

    /** The display names of the open menu's items, in slot order, up to the first empty slot. */
    private static String menuKeys(CraftPlayer player)
    {
        Inventory menu = player.getOpenInventory().getTopInventory();
        StringBuilder keys = new StringBuilder();
        // Reading stops at the first empty slot, so items placed after a gap are never read.
        for (int slot = 0; slot < menu.getSize() && menu.getItem(slot) != null; slot++)
        {
            String key = null;
            // If no definition's guiItem equals the item, key stays null and "null" is appended;
            // if several match, the last one in iteration order wins.
            for (var cosmetic : CosmeticsManager.instance.cosmeticDefinitions.values())
                if (cosmetic.guiItem.equals(menu.getItem(slot)))
                    key = cosmetic.key;
            keys.append(keys.length() == 0 ? "" : ",").append(key);
        }
        return keys.toString();
    }
}
