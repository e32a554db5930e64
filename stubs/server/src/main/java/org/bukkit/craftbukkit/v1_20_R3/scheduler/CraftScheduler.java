// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.scheduler.CraftScheduler): tasks by server tick.
// Each tick() first runs the queued main-thread jobs, then the tasks that are due: sync ones on the calling thread
// (the main thread), async ones on a thread pool. The server calls tick() from its 20 TPS loop, tests call it by hand.
package org.bukkit.craftbukkit.v1_20_R3.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler
{
    private final Logger logger;
    private final List<CraftTask> tasks = new ArrayList<>();
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r ->
    {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread mainThread = Thread.currentThread();
    private long currentTick;

    public CraftScheduler(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task)
    {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, task, delay, period, false);
    }

    /** Starts on the thread pool at once. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task)
    {
        // The task skips the tick queue, while CraftBukkit queues an async task and hands it to
        // its pool at the next tick.
        CraftTask t = new CraftTask(ids.incrementAndGet(), plugin, task, -1, true);
        async.execute(t::run);
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, task, delay, period, true);
    }

    /**
     * Neither plugin nor task is checked: a null plugin or task is accepted here, where
     * CraftBukkit throws IllegalArgumentException.
     */
    private synchronized CraftTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean isAsync)
    {
        CraftTask t = new CraftTask(ids.incrementAndGet(), plugin, task, period, isAsync);
        t.nextRun = currentTick + Math.max(1, delay);
        tasks.add(t);
        return t;
    }

    /** Runs the job on the main thread at the start of the next tick (console input, server actions). */
    public void execute(Runnable job)
    {
        mainQueue.add(job);
    }

    public boolean isPrimaryThread()
    {
        return Thread.currentThread() == mainThread;
    }

    /** One server tick on the calling thread, which becomes the main thread. */
    public void tick()
    {
        mainThread = Thread.currentThread();
        for (Runnable job; (job = mainQueue.poll()) != null; )
        {
            try
            {
                job.run();
            }
            catch (Throwable e)
            {
                logger.log(Level.SEVERE, "Exception in a server job", e);
            }
        }
        List<CraftTask> due = new ArrayList<>();
        synchronized (this)
        {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (CraftTask t : new ArrayList<>(tasks))
            {
                if (t.nextRun > currentTick)
                    continue;
                due.add(t);
                // A period of 0 or less runs the task only once in this stub; CraftBukkit turns a
                // period of 0 into 1 and repeats the task every tick.
                if (t.period > 0)
                    t.nextRun = currentTick + t.period;
                else
                    tasks.remove(t);
            }
        }
        for (CraftTask t : due)
        {
            if (t.cancelled)
                continue;
            if (t.isAsync)
                async.execute(t::run);
            else
                t.run();
        }
    }

    public synchronized void cancelTasks(Plugin plugin)
    {
        for (CraftTask t : tasks)
            if (t.plugin == plugin)
                t.cancelled = true;
    }

    /** Cancels every task and stops the thread pool. */
    public synchronized void shutdown()
    {
        tasks.forEach(t -> t.cancelled = true);
        tasks.clear();
        mainQueue.clear();
        async.shutdownNow();
    }

    private class CraftTask implements BukkitTask
    {
        private final int id;
        private final Plugin plugin;
        private final Runnable task;
        private final long period;
        private final boolean isAsync;
        private long nextRun;
        private volatile boolean cancelled;

        CraftTask(int id, Plugin plugin, Runnable task, long period, boolean isAsync)
        {
            this.id = id;
            this.plugin = plugin;
            this.task = task;
            this.period = period;
            this.isAsync = isAsync;
        }

        void run()
        {
            try
            {
                task.run();
            }
            catch (Throwable e)
            {
                logger.log(Level.SEVERE, "Task #" + id + " for " + (plugin == null ? "the server" : plugin.getName()) + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId()
        {
            return id;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }

        @Override
        public void cancel()
        {
            cancelled = true;
        }
    }
}
