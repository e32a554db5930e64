/*
 * Puts each kind of cosmetic from the default file on Steve through the console command and checks
 * what Alex, or Steve himself, is sent. The kinds are a hat merged into the shown helmet, a body
 * item riding an armour stand with a name tag, a model replacing the wearer, and a leashed
 * balloon; a ModelEngine cosmetic is refused. Each test starts its own server, so it can pick the
 * extra plug-ins or change settings before players join. ItemsAdder tests register their models
 * and fire the load event by hand. Teardown clears the static items-loaded flag so it can't leak
 * into the next test.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.api.temporary.CosmeticAccessor;
import dev.lone.cosmeticscore.api.temporary.CosmeticsCoreApi;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.itemsadder.api.CustomEntity;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.ItemsAdder;

import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The cosmetic kinds of the default cosmetics file, each put on Steve with /cosmetics and seen by Alex. */
class CosmeticKindsTest
{
    CraftServer server;
    CraftPlayer alex;
    CraftPlayer steve;

    /** Starts with the stand-in plug-ins, Alex and Steve online with their holders. */
    void start(String... standIns) throws Exception
    {
        // The names choose which extra plug-ins the server loads; with none the plain setup runs.
        server = TestServer.start(standIns);
        alex = server.join("Alex");
        steve = server.join("Steve");
        // Thirty ticks give both players their cosmetics holders before any command is dispatched.
        server.tick(30);
    }

    /** As ItemsAdder does once its data is loaded: the models exist and the load event fires. */
    void itemsAdderLoaded()
    {
        // The bone names are what later assertions read back: the wings' body bone carries the
        // colour, and the balloon has a leash pivot at offset (0, 0.5, 0).
        CustomEntity.register("cosmetics:wings", Map.of("body", new Vector(0, 1, 0)));
        CustomEntity.register("cosmetics:balloon", Map.of("leash_pivot", new Vector(0, 0.5, 0)));
        ItemsAdder.setItemsLoaded(true);
        server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.FIRST_LOAD));
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
        // The flag is static, so it is reset here or it would stay true for the next test.
        ItemsAdder.setItemsLoaded(false);
    }

    void add(String key)
    {
        // Without not-silent the command prints nothing, so tests judge it by packets and by the
        // holder.
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add " + key);
    }

    /** A few runs of the plug-in's 50 ms loop, so Steve's holder has noted where he stands before he moves. */
    void holderLoopRan()
    {
        int runs = CosmeticsManager.tickCount;
        // Waits until the loop counter has moved five past its value at the call, e.g. from 120 to
        // at least 125, instead of sleeping a fixed time.
        SentPackets.waitFor(server, () -> CosmeticsManager.tickCount >= runs + 5);
    }

    @Test
    void hatIsMergedIntoTheWearersOwnHelmet() throws Exception
    {
        start();
        ItemStack helmet = new ItemStack(Material.IRON_HELMET);
        ItemMeta meta = helmet.getItemMeta();
        meta.setLore(List.of("Mine"));
        helmet.setItemMeta(meta);
        steve.getInventory().setHelmet(helmet);

        add("red_cap");
        steve.updateInventory();

        // The last window-items packet is the one updateInventory just caused; slot 5 of the
        // player's own window is the helmet slot.
        List<PacketPlayOutWindowItems> windows = SentPackets.of(steve, PacketPlayOutWindowItems.class);
        ItemStack shown = CraftItemStack.asBukkitCopy(windows.get(windows.size() - 1).items.get(5));
        assertEquals(Material.LEATHER_HELMET, shown.getType());
        assertEquals(1001, shown.getItemMeta().getCustomModelData());
        // The shown item carries the cap's model and dye, not the iron helmet Steve really wears.
        assertEquals(0xFF0000, ((LeatherArmorMeta) shown.getItemMeta()).getColor().asRGB());
        // The real helmet's name and lore stay readable as lore lines.
        assertEquals(List.of("§fIron Helmet", "§fMine"), shown.getItemMeta().getLore());
        // Only the packet view changes: the inventory still holds the iron helmet, while Alex sees
        // the leather cap on Steve's head.
        assertEquals(Material.IRON_HELMET, steve.getInventory().getHelmet().getType());
        assertEquals(Material.LEATHER_HELMET, SentPackets.lastHead(alex, steve.getEntityId()).getType());
    }

    @Test
    void bodyItemRidesTheWearerTurnsWithHimAndShowsHimHisOwnItem() throws Exception
    {
        start();
        add("backpack");

        // Steve is the vehicle, and the first passenger is the stand that wears model 1002 for
        // Alex.
        PacketPlayOutMount mount = SentPackets.of(alex, PacketPlayOutMount.class).get(0);
        assertEquals(steve.getEntityId(), mount.vehicle);
        int stand = mount.passengers[0];
        assertTrue(SentPackets.of(alex, PacketPlayOutSpawnEntity.class).stream().anyMatch(p -> p.entityId == stand));
        assertEquals(1002, SentPackets.lastHead(alex, stand).getItemMeta().getCustomModelData());
        // The wearer sees the self model on a stand of his own instead of the one others see.
        assertEquals(Material.AIR, SentPackets.lastHead(steve, stand).getType());
        // Another entity spawned for Steve wears the self model 1003. lastHead is checked for null
        // first because not every spawned entity got head equipment.
        assertTrue(SentPackets.of(steve, PacketPlayOutSpawnEntity.class).stream()
                .anyMatch(p -> p.entityId != stand && SentPackets.lastHead(steve, p.entityId) != null
                        && SentPackets.lastHead(steve, p.entityId).getItemMeta().getCustomModelData() == 1003));

        // The stand-in fires the move event before the player turns, so the turn shows at the next move.
        holderLoopRan();
        // The second look is the one whose move event carries yaw 90. That packs into a
        // head-rotation byte as 90 × 256 / 360 = 64.
        steve.look(90, 0);
        steve.look(90, 0);
        assertTrue(SentPackets.of(alex, PacketPlayOutEntityHeadRotation.class).stream()
                .anyMatch(p -> p.entityId == stand && p.yHeadRot == 64));
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void nameTagAboveBodyItemHidesWhileSneaking() throws Exception
    {
        server = TestServer.start();
        // The flying stand is switched on before anyone joins.
        Settings.flyingStandEnabled = true;
        steve = server.join("Steve");
        server.tick(30);
        add("backpack");
        // Alex joins only after the backpack is on, so this covers a viewer who arrives late.
        alex = server.join("Alex");
        server.tick(30);

        // The first sneak hides the tag. The second shows it again, and it must be the same entity
        // that was hidden.
        steve.sneak();
        int tag = nameVisibility(false);
        // The entity whose visibility changed is one Alex was sent a spawn packet for.
        assertTrue(SentPackets.of(alex, PacketPlayOutSpawnEntity.class).stream().anyMatch(p -> p.entityId == tag));
        steve.sneak();
        assertEquals(tag, nameVisibility(true));
    }

    /** The entity of the last metadata packet Alex got that sets "custom name visible" (index 3) to the value. */
    int nameVisibility(boolean visible)
    {
        List<PacketPlayOutEntityMetadata> all = SentPackets.of(alex, PacketPlayOutEntityMetadata.class);
        // Only the latest metadata packet is read, so the sneak must be the last thing that sent
        // metadata to Alex.
        PacketPlayOutEntityMetadata last = all.get(all.size() - 1);
        // The packet must hold exactly this one entry, index 3 with the given boolean, and no
        // other change.
        assertEquals(List.of(new DataWatcher.b<>(3, visible)), last.packedItems);
        return last.entityId;
    }

    @Test
    void bodyEntityTurnsTheWearerIntoTheModelAndKeepsHisColourOnRespawn() throws Exception
    {
        start("ItemsAdder");
        itemsAdderLoaded();
        add("wings");
        CustomEntity model = modelOf(steve);
        // Wings is Steve's only cosmetic, so it is the first accessor in the list.
        CosmeticAccessor wings = (CosmeticAccessor) CosmeticsCoreApi.getEquippedCosmeticsAccessors(steve).get(0);
        wings.setColor(0x123456);
        // A colour set through the accessor reaches the model's body bone at once.
        assertEquals(0x123456, model.getBone("body").getColor());

        // A short teleport takes the cosmetics off and puts them on again at the next tick.
        server.dispatchCommand(server.getConsoleSender(), "tp Steve 3.5 64 0.5");
        server.tick(1);
        CustomEntity again = modelOf(steve);
        // A different model instance after the teleport shows the cosmetic was put on again, and
        // the colour carried over to it.
        assertNotSame(model, again);
        assertEquals(0x123456, again.getBone("body").getColor());
        assertEquals(0, server.getErrorCount());
    }

    static CustomEntity modelOf(CraftPlayer wearer)
    {
        // Only a model based on the wearer matches; the balloon's base is null, so it is never
        // picked here. Throws if none exists.
        return CustomEntity.getLive().stream().filter(e -> e.getBase() == wearer).findFirst().orElseThrow();
    }

    @Test
    void balloonFollowsOnItsLeashWithoutTurningOver() throws Exception
    {
        start("ItemsAdder");
        itemsAdderLoaded();
        add("balloon");
        // Right after the add, the balloon must be within 2.5 blocks and leashed to Steve for
        // Alex.
        assertLeashedNear(2.5);
        holderLoopRan();

        server.dispatchCommand(server.getConsoleSender(), "tp Steve 8.5 64 0.5");
        server.tick(1);
        // After the teleport and one tick, the balloon must again be within 2.5 blocks, so it
        // followed instead of staying behind.
        CustomEntity balloon = assertLeashedNear(2.5);

        // A move of 8 blocks tilts the balloon, at most 45 degrees up (pitch -45).
        steve.look(0, 0);
        float min = 0, max = 0;
        // Samples the pitch every 10 ms for 600 ms while the balloon catches up, keeping the
        // lowest and highest values seen.
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; SentPackets.sleep(10))
        {
            float pitch = balloon.getLocation().getPitch();
            min = Math.min(min, pitch);
            max = Math.max(max, pitch);
        }
        // It passes only with some upward tilt (below -1), never past -45 within a 0.1 margin, and
        // no downward tilt of 1 or more; e.g. a run from -30 to 0 passes.
        assertTrue(min < -1 && min > -45.1 && max < 1, min + " .. " + max);
        assertEquals(0, server.getErrorCount());
    }

    /** The balloon model (a spawned one) is within the distance of Steve and its leash is attached to him for Alex. */
    CustomEntity assertLeashedNear(double distance)
    {
        // The balloon is the live model with no base entity, unlike the wings, which sit on the
        // wearer.
        CustomEntity balloon = CustomEntity.getLive().stream().filter(e -> e.getBase() == null).findFirst().orElseThrow();
        Location at = balloon.getLocation(), wearer = steve.getLocation();
        // Only the horizontal distance counts, so the float height is ignored. Offsets of 1.5 and
        // 2 give exactly 2.5, which fails the strict check.
        assertTrue(Math.hypot(at.getX() - wearer.getX(), at.getZ() - wearer.getZ()) < distance, at + " / " + wearer);
        List<PacketPlayOutAttachEntity> leashes = SentPackets.of(alex, PacketPlayOutAttachEntity.class);
        // The latest attach packet Alex got is the leash: Steve must hold it, and its other end
        // must be an entity Alex saw spawn.
        PacketPlayOutAttachEntity leash = leashes.get(leashes.size() - 1);
        assertEquals(steve.getEntityId(), leash.holderId);
        assertTrue(SentPackets.of(alex, PacketPlayOutSpawnEntity.class).stream().anyMatch(p -> p.entityId == leash.attachedId));
        return balloon;
    }

    @Test
    void modelEngineBalloonIsRefusedWithoutLicence() throws Exception
    {
        start("ModelEngine");
        // Both flags are false in this setup. With that, no meg_balloon definition exists, and
        // adding it is answered as an unknown cosmetic with nothing worn.
        assertFalse(Main.premiumValid || Main.addonPresent);
        assertNull(CosmeticsManager.instance.cosmeticDefinitions.get("meg_balloon"));
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add meg_balloon not-silent");
        assertEquals("[CosmeticsCore] Unknown cosmetic meg_balloon", server.getConsoleSender().messages.get(server.getConsoleSender().messages.size() - 1));
        assertTrue(CosmeticsManager.instance.getCosmetic(steve).getCosmetics().isEmpty());
    }
}
