/*
 * Wraps a Consumer as a BukkitRunnable that hands itself to the consumer on every run, so the
 * callback can cancel itself; Scheduler.runTimer schedules it.
 */
package dev.lone.cosmeticscore.main;

import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitRunnable;

class ConsumerTask extends BukkitRunnable
{
    final Consumer<BukkitRunnable> consumer;

    ConsumerTask(Consumer<BukkitRunnable> consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public void run()
    {
        consumer.accept(this);
    }
}
