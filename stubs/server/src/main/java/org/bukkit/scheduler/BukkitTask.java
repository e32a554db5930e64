// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask): a task handed to the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask
{
    int getTaskId();

    boolean isCancelled();

    /** Stops further runs; a run in progress finishes. */
    void cancel();
}
