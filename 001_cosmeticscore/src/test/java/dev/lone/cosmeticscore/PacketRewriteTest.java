/*
 * These tests check how the plug-in rewrites outgoing packets, on a fresh server per test where
 * Alex watches and Steve wears. Each test equips a cosmetic through the console command, acts on
 * Steve, and then inspects the packets recorded on a player's connection. It covers equipment
 * packets sent to others, inventory packets sent to the wearer, hiding during riptide, and head
 * turns while riding. The helpers last and since scan a copy of the recorded list. Because the
 * plug-in's loops run on their own threads, waitFor ticks the server and sleeps until a condition
 * holds, failing after three seconds.
 */
package dev.lone.cosmeticscore;

import static dev.lone.cosmeticscore.SentPackets.sleep;
import static dev.lone.cosmeticscore.VisibilityRulesTest.head;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.PacketPlayInBlockPlace;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ProtocolLib listeners that put the hat into equipment and inventory packets, riptide hiding and steering. */
class PacketRewriteTest
{
    CraftServer server;
    /**
     * Alex receives the rewritten equipment packets about Steve, and Steve is the player whose
     * cosmetics and inventory change.
     */
    CraftPlayer alex;
    CraftPlayer steve;

    @BeforeEach
    void start() throws Exception
    {
        // TestServer.start clears the plug-in's static per-load state, then enables the plug-in in
        // a new folder under target/.
        server = TestServer.start();
        alex = server.join("Alex");
        // A running server has handed out many entity ids; ids above 127 are not shared Integer boxes.
        while (new EntityArmorStand(alex.getWorld().getHandle(), 0, 0, 0).aj() < 200)
            ;
        // Steve joins after the loop, so his entity id is handed out after an id of at least 200.
        steve = server.join("Steve");
        // Thirty ticks is the join delay after which the plug-in gives each player a holder;
        // PluginStartTest checks that 29 ticks is not enough.
        server.tick(30);
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void viewersSeeTheHatInTheWearersEquipmentUnlessInCreative()
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        System.gc();
        // Changing the real helmet makes the server send an equipment packet about Steve, and Alex
        // must still see the leather hat in it.
        steve.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        assertEquals(Material.LEATHER_HELMET, head(alex, steve));

        // In creative mode the hat is no longer put into the packet, so the real iron helmet
        // reaches Alex.
        steve.setGameMode(GameMode.CREATIVE);
        steve.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        assertEquals(Material.IRON_HELMET, head(alex, steve));
        // Neither case may log a server error.
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void wearersInventoryShowsTheHatInTheHelmetSlot()
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        steve.updateInventory();
        PacketPlayOutWindowItems items = last(steve, PacketPlayOutWindowItems.class);
        // Index 5 of the player window's item list is the helmet slot.
        assertEquals(Material.LEATHER_HELMET, CraftItemStack.asBukkitCopy(items.items.get(5)).getType());

        steve.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        PacketPlayOutSetSlot helmet = last(steve, PacketPlayOutSetSlot.class);
        // Even the set-slot packet for the real helmet must carry the hat in its place.
        assertEquals(5, helmet.slot);
        assertEquals(Material.LEATHER_HELMET, CraftItemStack.asBukkitCopy(helmet.itemStack).getType());

        // Any other slot brings a slot-5 packet with the hat (sent from the listener, so it arrives first) under the next state id.
        int sentBefore = steve.getHandle().c.sent.size();
        steve.getInventory().setItem(3, new ItemStack(Material.STONE));
        List<PacketPlayOutSetSlot> slots = since(steve, sentBefore, PacketPlayOutSetSlot.class);
        assertEquals(2, slots.size());
        PacketPlayOutSetSlot stone = slots.get(1), hat = slots.get(0);
        // Inventory index 3 is a hotbar slot, which the player window numbers 36 + 3 = 39.
        assertEquals(39, stone.slot);
        assertEquals(5, hat.slot);
        assertEquals(Material.LEATHER_HELMET, CraftItemStack.asBukkitCopy(hat.itemStack).getType());
        assertEquals(stone.stateId + 1, hat.stateId);
    }

    @Test
    void riptideHidesCosmeticsUntilTheLaunchEnds()
    {
        ItemStack trident = capAndRiptideTrident();

        // Steve sends a use-item packet for the trident, which starts the charge; the riptide
        // event and the riptiding flag that follow act as the launch.
        steve.receive(new PacketPlayInBlockPlace(EnumHand.a, 1));
        server.getPluginManager().callEvent(new PlayerRiptideEvent(steve, trident));
        steve.setRiptiding(true);
        waitFor(() -> head(alex, steve) == Material.AIR);
        // Thirty ticks plus 300 ms give the loops several runs, and the hat must stay hidden
        // through all of them while riptiding lasts.
        server.tick(30);
        sleep(300);
        assertEquals(Material.AIR, head(alex, steve));

        // Ending the launch must bring the hat back to Alex.
        steve.setRiptiding(false);
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);
    }

    @Test
    void riptideChargeLoweredWithoutLaunchBringsCosmeticsBack()
    {
        capAndRiptideTrident();
        // Charged for more than a second, then lowered without a launch.
        steve.setHandRaised(true);
        steve.receive(new PacketPlayInBlockPlace(EnumHand.a, 1));
        waitFor(() -> head(alex, steve) == Material.AIR);
        // Thirty ticks at 50 ms each is 1.5 s of charging, the "more than a second" of the comment
        // above.
        server.tick(30);
        // Lowering the hand with no riptide event must undo the hiding.
        steve.setHandRaised(false);
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);
    }

    /** Steve wears the red cap and holds a riptide trident in slot 0, which it returns. */
    ItemStack capAndRiptideTrident()
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        ItemStack trident = new ItemStack(Material.TRIDENT);
        trident.addEnchantment(Enchantment.RIPTIDE, 3);
        // Slot 0 is the held hotbar slot of a freshly joined player, so the use packets refer to
        // this trident.
        steve.getInventory().setItem(0, trident);
        return trident;
    }

    @Test
    void steeringTurnsBodyCosmeticsWithTheRider()
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add backpack");
        // The 50 ms loop records where the holder is first; a steer moves that on.
        sleep(200);
        // An armor stand placed near the spawn point becomes Steve's vehicle, making him a rider.
        steve.setVehicle(new EntityArmorStand(steve.getWorld().getHandle(), 0.5, 64, 0.5).getBukkitEntity());
        // The yaw of 90 degrees is what the steer must pass on to the backpack.
        steve.look(90f, 0f);
        int sentBefore = alex.getHandle().c.sent.size();
        // Alex's packet count is taken just before the steer, so only the packets it caused are
        // counted.
        steve.receive(new PacketPlayInSteerVehicle(0f, 1f, false, false));
        List<PacketPlayOutEntityHeadRotation> turns = since(alex, sentBefore, PacketPlayOutEntityHeadRotation.class);
        assertEquals(1, turns.size());
        // Head yaw travels as a byte angle: 90 × 256 / 360 = 64.
        assertEquals(64, turns.get(0).yHeadRot);
    }

    /**
     * Returns the newest packet of that type. It throws IndexOutOfBoundsException when there is
     * none, because size() - 1 is then -1.
     */
    static <T> T last(CraftPlayer viewer, Class<T> type)
    {
        List<T> all = SentPackets.of(viewer, type);
        return all.get(all.size() - 1);
    }

    /** The packets of that type among those the viewer got from the index on (counting every packet). */
    static <T> List<T> since(CraftPlayer viewer, int from, Class<T> type)
    {
        // The list is copied because the plug-in's threads may add packets during the scan; the
        // sublist starts at a count taken before the action under test.
        List<Object> sent = new ArrayList<>(viewer.getHandle().c.sent);
        List<T> found = new ArrayList<>();
        for (Object packet : sent.subList(from, sent.size()))
            if (type.isInstance(packet))
                found.add(type.cast(packet));
        return found;
    }

    /**
     * Delegates to SentPackets.waitFor, which ticks the server and sleeps 10 ms per round for up
     * to 3 s.
     */
    void waitFor(BooleanSupplier condition)
    {
        SentPackets.waitFor(server, condition);
    }
}
