/*
 * Wraps a Consumer as a BukkitRunnable; each run passes the task itself to the consumer, so the
 * callback can cancel its own timer.
 */
package dev.lone.cosmeticscore.main;

import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitRunnable;

class AsyncConsumerTask extends BukkitRunnable
{
    final Consumer<BukkitRunnable> consumer;

    AsyncConsumerTask(Consumer<BukkitRunnable> consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public void run()
    {
        consumer.accept(this);
    }
}
