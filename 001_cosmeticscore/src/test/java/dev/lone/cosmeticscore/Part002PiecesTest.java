/*
 * These tests check the parts of the plug-in that hook into other plug-ins, along with two
 * wardrobe and combat rules. Each test starts its own server, loading the named extra plug-ins
 * first when the feature needs them, and stop shuts it down. The hooks covered are placeholder
 * answers, clicks forwarded to a FastInv menu, and a reload when ModelEngine finishes registering
 * models; the rules are command filtering in the wardrobe and damage marks per mode. Settings
 * change through editConfig, which replaces literal text in config.yml and runs the reload
 * command. Each test that uses it therefore depends on the default config containing the exact
 * text it replaces.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;

import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.DamageTimeTracker;
import dev.lone.itemsadder.api.CustomEntity;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import fr.mrmicky.fastinv.RecordingFastInv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.EntitySlime;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Part 002's pieces joined to the spine (placeholders, FastInv fix, ModelEngine reload) and the jobs part 001 took
 * over from part 002's stayed-out copies (command filter in the wardrobe, damage modes).
 */
class Part002PiecesTest
{
    /**
     * This is the full message a refused player receives, and the tests compare whole message
     * lines against it.
     */
    private static final String REFUSED = "[CosmeticsCore] You can't use this command in the wardrobe.";

    /**
     * The server is assigned in each test rather than in a before-each method, because the tests
     * start different plug-ins; stop depends on every test assigning it.
     */
    CraftServer server;

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void placeholdersAnswerFromWhatThePlayerWearsUntilTheStop() throws IOException
    {
        // PlaceholderAPI and ItemsAdder load before the plug-in, so both are present when it
        // enables.
        server = TestServer.start("PlaceholderAPI", "ItemsAdder");
        // Two custom entities, each with a "body" part at the origin, are registered before the
        // first-load event the plug-in listens for.
        CustomEntity.register("cosmetics:wings", Map.of("body", new Vector()));
        CustomEntity.register("cosmetics:balloon", Map.of("body", new Vector()));
        server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.FIRST_LOAD));
        CraftPlayer steve = server.join("Steve");
        server.tick(30);
        // The expansion is looked up by the identifier "cosmetics" under which the plug-in
        // registered it.
        PlaceholderExpansion cosmetics = PlaceholderExpansion.getRegistered("cosmetics");

        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        assertEquals("true", cosmetics.onPlaceholderRequest(steve, "has_equipped_red_cap"));
        assertEquals("false", cosmetics.onPlaceholderRequest(steve, "has_equipped_backpack"));
        // HEAD, hat and HELMET all match red_cap's category, regardless of letter case.
        for (String head : List.of("HEAD", "hat", "HELMET"))
            assertEquals("true", cosmetics.onPlaceholderRequest(steve, "has_equipped_category_" + head), head);
        assertEquals("false", cosmetics.onPlaceholderRequest(steve, "has_equipped_category_BODY"));
        assertEquals("false", cosmetics.onPlaceholderRequest(steve, "has_equipped_category_BALLOON"));

        // Adding backpack and balloon makes the BODY and BALLOON category placeholders answer
        // true.
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add backpack");
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add balloon");
        assertEquals("true", cosmetics.onPlaceholderRequest(steve, "has_equipped_category_BODY"));
        assertEquals("true", cosmetics.onPlaceholderRequest(steve, "has_equipped_category_BALLOON"));
        assertEquals(0, server.getErrorCount());

        // Shutting down inside the test must also unregister the expansion.
        server.shutdown();
        assertNull(PlaceholderExpansion.getRegistered("cosmetics"));
    }

    @Test
    void blacklistedCommandIsRefusedInTheWardrobeOnly() throws IOException
    {
        server = TestServer.start();
        // By default the blacklist is off with an empty list; this enables it for op only.
        editConfig("command_blacklist:\n    enabled: false\n    commands: []", "command_blacklist:\n    enabled: true\n    commands: [op]");
        CraftPlayer steve = joinOp("Steve");

        // Outside the wardrobe the blacklist does not apply, so /op runs and reports success.
        steve.chat("/op Alex");
        assertTrue(steve.messages.contains("Made Alex a server operator"), steve.messages::toString);
        assertFalse(steve.messages.contains(REFUSED));

        enterWardrobe(steve);
        steve.messages.clear();
        // The command is written in upper case, and it is still refused, so matching ignores case.
        steve.chat("/OP Alex");
        assertTrue(steve.messages.contains(REFUSED), steve.messages::toString);
        assertFalse(steve.messages.contains("Made Alex a server operator"));
    }

    @Test
    void whitelistInTheWardrobeAllowsOnlyListedCommandsAndTheBlacklistWins() throws IOException
    {
        server = TestServer.start();
        editConfig("command_blacklist:\n    enabled: false\n    commands: []", "command_blacklist:\n    enabled: true\n    commands: [op]");
        editConfig("command_whitelist:\n    enabled: false\n    commands: []", "command_whitelist:\n    enabled: true\n    commands: [op, foo]");
        CraftPlayer steve = joinOp("Steve");
        enterWardrobe(steve);
        steve.messages.clear();

        // /foo is whitelisted and not blacklisted, so it gets past the filter and the server then
        // answers that it is unknown.
        steve.chat("/foo");
        // /op is whitelisted, but the blacklist wins, so it is refused.
        steve.chat("/op Alex");
        // /gamemode is not on the whitelist, so it is refused.
        steve.chat("/gamemode creative Steve");
        // Only refusals and command results are kept, leaving the three outcomes in order.
        assertEquals(List.of("Unknown command: foo", REFUSED, REFUSED), steve.messages.stream()
                .filter(m -> m.equals(REFUSED) || m.startsWith("Unknown") || m.startsWith("Made") || m.startsWith("Game mode")).toList());
    }

    @Test
    void outsideClickIsForwardedToTheOpenFastInv() throws IOException
    {
        server = TestServer.start();
        CraftPlayer steve = server.join("Steve");
        RecordingFastInv menu = new RecordingFastInv();
        menu.open(steve);

        // Slot -999 is how the game numbers a click outside the window, and it must reach the open
        // menu just as slot 0 does.
        steve.clickSlot(-999);
        steve.clickSlot(0);
        assertEquals(List.of(-999, 0), menu.clicks);
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void finishedModelRegistrationReloadsTheCosmetics() throws IOException
    {
        server = TestServer.start("ModelEngine");
        // The new cosmetics file appears after the plug-in has loaded, so blue_cap stays unknown
        // until a reload.
        Files.writeString(dataFolder().resolve("cosmetics/extra.yml"),
                "cosmetics:\n  blue_cap:\n    type: HAT\n    display_name: \"Blue cap\"\n    model:\n      normal: leather_helmet:1007\n");
        assertFalse(CosmeticsManager.instance.cosmeticDefinitions.containsKey("blue_cap"));

        // Firing the FINISHED phase of model registration must trigger the reload that reads
        // extra.yml.
        server.getPluginManager().callEvent(new ModelRegistrationEvent(ModelGenerator.Phase.FINISHED));
        assertTrue(CosmeticsManager.instance.cosmeticDefinitions.containsKey("blue_cap"));
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void hitMarksPerDamageMode() throws IOException
    {
        server = TestServer.start();
        CraftPlayer steve = server.join("Steve");
        CraftPlayer alex = server.join("Alex");
        // The slime is the non-player side of a hit, as damager or victim.
        Entity slime = new EntitySlime(EntityTypes.aM, steve.getWorld().getHandle()).getBukkitEntity();

        // In the default attacker mode only a player hitting a player is marked, so a slime
        // hitting Alex marks nobody.
        assertEquals("Steve", marks(steve, alex, steve, alex));
        assertEquals("", marks(slime, alex, steve, alex));

        editConfig("mode: attacker", "mode: both_ways");
        // In both_ways mode both players of a player-versus-player hit are marked, but a mob hit
        // still marks nobody.
        assertEquals("Steve Alex", marks(steve, alex, steve, alex));
        assertEquals("", marks(slime, alex, steve, alex));

        editConfig("mode: both_ways", "mode: each_player");
        // In each_player mode every player in the hit is marked whatever the other side is: Alex
        // when the slime hits him, Steve when he hits the slime.
        assertEquals("Steve Alex", marks(steve, alex, steve, alex));
        assertEquals("Alex", marks(slime, alex, steve, alex));
        assertEquals("Steve", marks(steve, slime, steve, alex));
    }

    /** The players among those listed whom the hit marks as recently damaged. */
    private String marks(Entity damager, Entity victim, CraftPlayer... players)
    {
        // Marks are cleared first so the result reflects only this one event.
        DamageTimeTracker tracker = DamageTimeTracker.getInstance();
        for (CraftPlayer p : players)
            tracker.clearDamage(p);
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(damager, victim));
        // The names are joined with single spaces in the order given, so "Steve Alex" means both
        // were marked.
        StringJoiner marked = new StringJoiner(" ");
        for (CraftPlayer p : players)
            if (tracker.wasRecentlyDamaged(p))
                marked.add(p.getName());
        return marked.toString();
    }

    private Path dataFolder()
    {
        return server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder().toPath();
    }

    /** Replaces the text in the plug-in's config.yml, then reloads the config as an admin would. */
    private void editConfig(String from, String to) throws IOException
    {
        Path config = dataFolder().resolve("config.yml");
        String text = Files.readString(config);
        // The test fails here if the default text is missing, rather than carrying on with an
        // unchanged config.
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to));
        // The console reload command makes the plug-in read the edited file.
        server.dispatchCommand(server.getConsoleSender(), "cosmeticsconfig config reload");
    }

    private CraftPlayer joinOp(String name)
    {
        CraftPlayer player = server.join(name);
        // As an operator Steve can run /op and /gamemode, and the 30 ticks let the plug-in give
        // him a holder.
        player.setOp(true);
        server.tick(30);
        return player;
    }

    private void enterWardrobe(CraftPlayer player)
    {
        player.chat("/wardrobe");
        // Two ticks let the wardrobe command take effect before the holder is checked.
        server.tick(2);
        assertTrue(CosmeticsManager.instance.getCosmetic(player).isInWardrobe());
    }
}
