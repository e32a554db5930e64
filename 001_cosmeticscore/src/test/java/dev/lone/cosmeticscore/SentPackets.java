package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/** Reading what the stand-in clients were sent, and waiting for the plug-in's own loop threads. */
final class SentPackets
{
    private SentPackets()
    {
    }

    /** The packets of that type the viewer got, oldest first. */
    static <T> List<T> of(CraftPlayer viewer, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // Copied first, because the plug-in's loop threads can add packets while this reads them.
        for (Object packet : new ArrayList<>(viewer.getHandle().c.sent))
            if (type.isInstance(packet))
                found.add(type.cast(packet));
        return found;
    }

    /** The head slot of the last equipment packet the viewer got about that entity, or null. */
    static ItemStack lastHead(CraftPlayer viewer, int entityId)
    {
        // Later matches overwrite earlier ones, so the newest packet wins; null when no packet set
        // that slot for the entity.
        ItemStack head = null;
        for (PacketPlayOutEntityEquipment packet : of(viewer, PacketPlayOutEntityEquipment.class))
            if (packet.entityId == entityId)
                for (var slot : packet.slots)
                    if (slot.getFirst() == EnumItemSlot.f)
                        head = CraftItemStack.asBukkitCopy(slot.getSecond());
        return head;
    }

    /** Ticks the server until the condition holds, at most 3 s (the plug-in's loops run on their own threads). */
    static void waitFor(CraftServer server, BooleanSupplier condition)
    {
        waitFor(server, 3000, condition);
    }

    static void waitFor(CraftServer server, long timeoutMillis, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition that already holds returns at once, without a tick.
        while (!condition.getAsBoolean())
        {
            // The deadline is wall-clock time, not ticks; the 10 ms sleep gives the loop threads
            // time to run between ticks.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            server.tick(1);
            sleep(10);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Rethrown unchecked so callers need no throws clause; the interrupt fails the test.
            throw new IllegalStateException(e);
        }
    }
}
