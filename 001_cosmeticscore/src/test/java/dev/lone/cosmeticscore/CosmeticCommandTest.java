/*
 * Drives the cosmetics console command on a fresh server for each test. Alex watches and Steve
 * wears. Each command is judged three ways: the console lines it printed, the cosmetics in Steve's
 * holder, and the packets Alex received. Thirty ticks after both joins give the players their
 * holders before any command runs. Shutting the server down after each test keeps state from
 * carrying across.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.main.ArmorStandCosmetic;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EquippedCosmetic;
import dev.lone.cosmeticscore.main.HeadCosmetic;

import java.util.List;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /cosmetics <player> add|remove|remove-all, run from the console. */
class CosmeticCommandTest
{
    /**
     * Every console reply begins with this prefix, so expected lines are built as PREFIX plus the
     * message.
     */
    static final String PREFIX = "[CosmeticsCore] ";

    CraftServer server;
    CraftPlayer alex;
    CraftPlayer steve;

    @BeforeEach
    void start() throws Exception
    {
        server = TestServer.start();
        alex = server.join("Alex");
        steve = server.join("Steve");
        server.tick(30);
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    /** The console lines the command printed. */
    List<String> console(String commandLine)
    {
        List<String> messages = server.getConsoleSender().messages;
        // The size is taken before dispatching so only the lines this command appended are
        // returned; e.g. with 4 earlier messages and 1 new one, the sublist runs from index 4 to
        // 5.
        int from = messages.size();
        server.dispatchCommand(server.getConsoleSender(), commandLine);
        // The sublist is a view of the live list, so it is copied before later commands append to
        // it.
        return List.copyOf(messages.subList(from, messages.size()));
    }

    List<EquippedCosmetic> worn()
    {
        // Read again on every call, so it reflects Steve's holder after the latest command.
        return CosmeticsManager.instance.getCosmetic(steve).getCosmetics();
    }

    @Test
    void addPutsTheHatOnOnceAndOtherPlayersSeeIt()
    {
        assertEquals(List.of(PREFIX + "Added cosmetic red_cap to player Steve"), console("cosmetics Steve add red_cap not-silent"));

        assertEquals(1, worn().size());
        assertInstanceOf(HeadCosmetic.class, worn().get(0));
        ItemStack hat = SentPackets.lastHead(alex, steve.getEntityId());
        assertEquals(Material.LEATHER_HELMET, hat.getType());
        assertEquals(1001, hat.getItemMeta().getCustomModelData());
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void usageErrorsAndFeedbackOnlyWithNotSilent()
    {
        // An unknown player gets no reply even with not-silent. An unknown key is reported only
        // with not-silent. A repeated add stays quiet when silent and is refused when not-silent,
        // so one cosmetic stays worn.
        assertEquals(List.of(), console("cosmetics Nobody add red_cap not-silent"));
        assertEquals(List.of(PREFIX + "Unknown cosmetic cape"), console("cosmetics Steve add cape not-silent"));
        assertEquals(List.of(), console("cosmetics Steve add cape"));
        assertEquals(List.of(), console("cosmetics Steve add red_cap silent"));
        assertEquals(List.of(PREFIX + "Cosmetic already equipped red_cap on player Steve"), console("cosmetics Steve add red_cap not-silent"));
        assertEquals(1, worn().size());
    }

    @Test
    void removeTakesOffThatKeyAndRemoveAllTheRest()
    {
        console("cosmetics Steve add red_cap");
        console("cosmetics Steve add backpack");
        // The first mount packet Alex saw has the backpack's stand as its passenger; its id is
        // kept to check that remove-all destroys it.
        int stand = SentPackets.of(alex, PacketPlayOutMount.class).get(0).passengers[0];

        assertEquals(List.of(PREFIX + "Removed cosmetic red_cap of player Steve"), console("cosmetics Steve remove red_cap not-silent"));
        // Alex sees the removed hat as an empty (air) head slot on Steve.
        assertEquals(Material.AIR, SentPackets.lastHead(alex, steve.getEntityId()).getType());
        assertEquals(1, worn().size());
        assertInstanceOf(ArmorStandCosmetic.class, worn().get(0));

        // Without not-silent, remove-all prints nothing, yet it empties the holder and destroys
        // the stand for Alex.
        assertEquals(List.of(), console("cosmetics Steve remove-all"));
        assertTrue(worn().isEmpty());
        assertTrue(SentPackets.of(alex, PacketPlayOutEntityDestroy.class).stream().anyMatch(p -> p.entityIds.contains(stand)));
    }
}
