/*
 * Wraps the Bukkit scheduler and a private cached thread pool behind static helpers. Timer and
 * repeating tasks are also recorded in tasksByOwner under the name of the class that scheduled
 * them, so cancelTasksOf can later stop all tasks of one class at once. One-shot tasks and
 * thread-pool jobs are not recorded. The Bukkit calls use Main.getInstance as the owning plugin.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler
{
    /**
     * Maps a caller class name to the list of its timer tasks; entries are created on first use
     * and are only emptied, never removed.
     */
    private static final HashMap tasksByOwner = new HashMap();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static String getCallerClassName()
    {
        // Index 0 is getStackTrace, 1 is this method and 2 is the scheduling method, so 3 is the
        // class that called it; this holds only when called directly from runTimer, runTimerAsync
        // or runRepeating.
        return Thread.currentThread().getStackTrace()[3].getClassName();
    }

    /**
     * Cancels every tasks from a caller
     */
    public static void cancelTasksOf(Class<?> o)
    {
        // Looks up by Class.getName, which has to match the stack-trace class name used when the
        // tasks were recorded.
        List<?> bukkitTasks = (List<?>) tasksByOwner.get(o.getName());
        if (bukkitTasks != null)
        {
            //we use the iterator to remove entries while iterating
            ListIterator<?> iterator = bukkitTasks.listIterator();
            while (iterator.hasNext())
            {
                BukkitTask bukkitTask = (BukkitTask) iterator.next();
                if (bukkitTask != null)
                {
                    bukkitTask.cancel();
                }
                iterator.remove();
            }
        }
    }

    public static BukkitScheduler getScheduler2()
    {
        return Bukkit.getServer().getScheduler();
    }

    public static void runAsync(Runnable runnable)
    {
        getScheduler2().runTaskAsynchronously(Main.getInstance(), runnable);
    }

    public static void runAsyncLater(Runnable runnable, long delay)
    {
        getScheduler2().runTaskLaterAsynchronously(Main.getInstance(), runnable, delay);
    }

    public static BukkitTask runTimerAsync(Consumer<BukkitRunnable> consumer, long initialDelay, long period)
    {
        BukkitTask bukkitTask = new AsyncConsumerTask(consumer).runTaskTimerAsynchronously(Main.getInstance(), initialDelay, period);

        // Both lookups run at the same stack depth, so they resolve the same caller name.
        tasksByOwner.computeIfAbsent(getCallerClassName(), s -> new ArrayList<>());
        ((List) tasksByOwner.get(getCallerClassName())).add(bukkitTask);
        return bukkitTask;
    }

    public static void run(Runnable runnable)
    {
        getScheduler2().runTask(Main.getInstance(), runnable);
    }

    public static void runLater(Runnable runnable, long delay)
    {
        getScheduler2().runTaskLater(Main.getInstance(), runnable, delay);
    }

    public static BukkitTask runTimer(Consumer<BukkitRunnable> consumer, long initialDelay, long period)
    {
        BukkitTask bukkitTask = new ConsumerTask(consumer).runTaskTimer(Main.getInstance(), initialDelay, period);

        tasksByOwner.computeIfAbsent(getCallerClassName(), s -> new ArrayList<>());
        ((List) tasksByOwner.get(getCallerClassName())).add(bukkitTask);
        return bukkitTask;
    }

    public static void runRepeating(Runnable runnable, long period)
    {
        // The first run also waits one full period.
        BukkitTask bukkitTask = getScheduler2().runTaskTimer(Main.getInstance(), runnable, period, period);

        tasksByOwner.computeIfAbsent(getCallerClassName(), s -> new ArrayList<>());
        ((List) tasksByOwner.get(getCallerClassName())).add(bukkitTask);
    }

    public static void runInThreadPool(Runnable runnable)
    {
        executor.submit(runnable);
    }

    /**
     * Runs on a pool thread, not the server thread; an interrupt cuts the wait short, but the
     * runnable still runs.
     */
    public static void runAfterDelay(Runnable runnable, int delayMs)
    {
        executor.submit(() ->
        {
            try
            {
                Thread.sleep(delayMs);
            }
            catch (InterruptedException e)
            {
                //ignored
            }
            runnable.run();
        });
    }

    public static void runMaybeDelayed(Runnable task, boolean delay)
    {
        // When delay is true this still goes through runLater with zero ticks instead of running
        // inline.
        runDelayedIf(task, delay, 0l);
    }

    public static void runDelayedIf(Runnable task, boolean delay, long delayTicks)
    {
        if (delay)
        {
            runLater(task, delayTicks);
        }
        else
        {
            task.run();
        }
    }
}
