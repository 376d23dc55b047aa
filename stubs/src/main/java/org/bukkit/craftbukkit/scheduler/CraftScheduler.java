// Stand-in for the server's scheduler (org.bukkit.scheduler.BukkitScheduler): one main thread
// ticking 20 times a second, async tasks on a pool of worker threads.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final List<CraftTask> tasks = new ArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server worker");
        t.setDaemon(true);
        return t;
    });
    private final Thread main;
    private volatile boolean running = true;
    private long tick;
    private long ticksDone;

    public CraftScheduler() {
        main = new Thread(this::loop, "Server thread");
        main.start();
    }

    public boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    /** Runs job on the main thread as soon as it is free and waits for it; on the main thread it runs at once. */
    public void runNow(Runnable job) {
        if (isMainThread()) {
            job.run();
            return;
        }
        Object done = new Object();
        boolean[] finished = {false};
        jobs.add(() -> {
            try {
                job.run();
            } finally {
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!finished[0] && running) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Waits (off the main thread) until n more ticks, with the tasks due in them, have run. */
    public void waitTicks(long n) {
        long until;
        synchronized (this) {
            until = tick + n;
            while (ticksDone < until && running) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void shutdown() {
        running = false;
        workers.shutdown();
        try {
            workers.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable job = jobs.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (job != null) {
                    safely(job);
                    continue;
                }
                next += TICK_NANOS;
                runTick();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runTick() {
        List<CraftTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (CraftTask task : new ArrayList<>(tasks)) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.nextRun <= tick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextRun = tick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (CraftTask task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                workers.execute(() -> safely(task.task));
            } else {
                safely(task.task);
            }
        }
        synchronized (this) {
            ticksDone = tick;
            notifyAll();
        }
    }

    private static void safely(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            Logger.getLogger("Minecraft").log(Level.WARNING, "A scheduled task threw an exception", t);
        }
    }

    /**
     * No checks are made here, while Bukkit throws for a null plugin or task and for a plugin that
     * is not enabled.
     */
    private synchronized CraftTask add(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        // A period of 0 or less runs once here, whereas Bukkit repeats a period of 0 every tick
        // and runs once only for -1 or less.
        CraftTask t = new CraftTask(plugin, task, async, tick + Math.max(1, delay), period <= 0 ? 0 : period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The job goes to a worker at once, where Bukkit starts an asynchronous task at the next
        // tick.
        CraftTask t = new CraftTask(plugin, task, true, 0, 0);
        workers.execute(() -> {
            if (!t.cancelled) {
                safely(task);
            }
        });
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (CraftTask task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }
}
