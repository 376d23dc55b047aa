// Stand-in for the server's scheduled task (org.bukkit.scheduler.BukkitTask), run by CraftScheduler.
package org.bukkit.craftbukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lacks Bukkit's getTaskId, getOwner, isSync and isCancelled; only cancel exists.
 */
public class CraftTask implements BukkitTask {
    final Plugin owner;
    final Runnable task;
    final boolean async;
    final long period;
    long nextRun;
    volatile boolean cancelled;

    CraftTask(Plugin owner, Runnable task, boolean async, long nextRun, long period) {
        this.owner = owner;
        this.task = task;
        this.async = async;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
