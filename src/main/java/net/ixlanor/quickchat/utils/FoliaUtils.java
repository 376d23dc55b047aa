/*
 * Chooses between the Folia region schedulers and the classic Bukkit scheduler when the class
 * loads, and gives one static API for running tasks now, later, repeatedly, asynchronously or on
 * an entity. Folia is detected by a class lookup, and its scheduler methods are resolved once by
 * reflection into static fields that the scheduling calls reuse. Each task first passes through
 * wrapTask, which swaps in the plugin's class loader and contains certain errors. Repeating tasks
 * come back as a WrappedTask, so callers cancel them the same way on either platform.
 */
package net.ixlanor.quickchat.utils;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Utilidad para detectar si el servidor está corriendo Folia o Paper
 * y usar el sistema de schedulers apropiado.
 *
 * Usa reflection para evitar errores de compilación cuando se usa Paper.
 * Los schedulers de Folia que miden en ticks exigen un delay de al menos 1.
 */
public class FoliaUtils {

    /**
     * Set once in the static initializer and never changed; every scheduling method branches on
     * it.
     */
    private static final boolean foliaAvailable;

    // Cache de métodos y objetos de reflection para Folia
    private static Method globalSchedulerGetter;
    /**
     * The cached methods stay null when Folia is absent and are only read inside the
     * foliaAvailable branches below.
     */
    private static Method asyncSchedulerGetter;
    private static Method globalExecuteMethod;
    private static Method globalRunDelayedMethod;
    private static Method globalRunAtFixedRateMethod;
    private static Method asyncRunNowMethod;
    private static Method asyncRunDelayedMethod;
    private static Method asyncRunAtFixedRateMethod;

    static {
        // Only the presence of the global region scheduler class is tested; when it is absent the
        // lookup throws and the flag stays false.
        boolean available = false;
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            available = true;
        } catch (ClassNotFoundException ignored) {
        }
        foliaAvailable = available;

        if (foliaAvailable) {
            // Methods are looked up on the runtime class of the scheduler objects Bukkit returns.
            // The tick-based global methods take long ticks, while the async ones take a duration
            // plus a TimeUnit.
            try {
                globalSchedulerGetter = Bukkit.class.getMethod("getGlobalRegionScheduler");
                asyncSchedulerGetter = Bukkit.class.getMethod("getAsyncScheduler");

                Object scheduler = globalSchedulerGetter.invoke(null);
                Class<?> schedulerClass = scheduler.getClass();
                globalExecuteMethod = schedulerClass.getMethod("execute", Plugin.class, Runnable.class);
                globalRunDelayedMethod = schedulerClass.getMethod("runDelayed", Plugin.class, java.util.function.Consumer.class, long.class);
                globalRunAtFixedRateMethod = schedulerClass.getMethod("runAtFixedRate", Plugin.class, java.util.function.Consumer.class, long.class, long.class);

                Object asyncScheduler = asyncSchedulerGetter.invoke(null);
                Class<?> asyncSchedulerClass = asyncScheduler.getClass();
                asyncRunNowMethod = asyncSchedulerClass.getMethod("runNow", Plugin.class, java.util.function.Consumer.class);
                asyncRunDelayedMethod = asyncSchedulerClass.getMethod("runDelayed", Plugin.class, java.util.function.Consumer.class, long.class, java.util.concurrent.TimeUnit.class);
                asyncRunAtFixedRateMethod = asyncSchedulerClass.getMethod("runAtFixedRate", Plugin.class, java.util.function.Consumer.class, long.class, long.class, java.util.concurrent.TimeUnit.class);
            } catch (Exception e) {
                // Silent fail, globalSchedulerGetter is reset to null
                globalSchedulerGetter = null;
            }
        }
    }

    /**
     * Fixed when the class loads, so the answer never changes while the server runs.
     */
    public static boolean isFolia() {
        return foliaAvailable;
    }

    /**
     * The returned runnable sets the thread's context class loader to the one that loaded the
     * plugin class for the task's duration. It restores the previous loader in finally, even if
     * the task throws.
     */
    public static Runnable wrapTask(Plugin plugin, Runnable task) {
        ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();

        return () -> {
            Thread currentThread = Thread.currentThread();
            ClassLoader originalLoader = currentThread.getContextClassLoader();

            try {
                currentThread.setContextClassLoader(pluginClassLoader);
                task.run();
            } catch (NoClassDefFoundError | IllegalStateException e) {
                if (plugin.isEnabled()) {
                    e.printStackTrace();
                }
            } finally {
                currentThread.setContextClassLoader(originalLoader);
            }
        };
    }

    public static void runTask(Plugin plugin, Runnable task) {
        Runnable safeTask = wrapTask(plugin, task);

        // On Folia the global region scheduler's execute runs the task on the global region
        // thread. Scheduling errors are logged rather than thrown, so the caller gets no exception
        // and the task does not run.
        if (foliaAvailable) {
            try {
                Object scheduler = globalSchedulerGetter.invoke(null);
                globalExecuteMethod.invoke(scheduler, plugin, safeTask);
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea en Folia: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // On the Bukkit branch the task runs on the main server thread on the next tick.
            Bukkit.getScheduler().runTask(plugin, safeTask);
        }
    }

    public static void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Runnable safeTask = wrapTask(plugin, task);

        if (foliaAvailable) {
            try {
                Object scheduler = globalSchedulerGetter.invoke(null);
                globalRunDelayedMethod.invoke(scheduler,
                        plugin,
                        (java.util.function.Consumer<Object>) t -> safeTask.run(),
                        Math.max(1L, delayTicks));
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea en Folia: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, safeTask, delayTicks);
        }
    }

    public static void runTaskAsynchronously(Plugin plugin, Runnable task) {
        Runnable safeTask = wrapTask(plugin, task);

        if (foliaAvailable) {
            try {
                Object scheduler = asyncSchedulerGetter.invoke(null);
                // runNow starts the task on Folia's async scheduler immediately; the consumer
                // ignores the scheduled-task argument Folia passes in.
                asyncRunNowMethod.invoke(scheduler,
                        plugin,
                        (java.util.function.Consumer<Object>) t -> safeTask.run());
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea as\u00edncrona en Folia: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // Bukkit runs this on its async worker pool, so the task is off the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, safeTask);
        }
    }

    public static void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        Runnable safeTask = wrapTask(plugin, task);

        if (foliaAvailable) {
            try {
                Object scheduler = asyncSchedulerGetter.invoke(null);
                // Folia's async scheduler counts time, not ticks, so ticks are converted at 50 ms
                // each: 20 ticks become 1000 ms. No minimum is applied here.
                asyncRunDelayedMethod.invoke(scheduler,
                        plugin,
                        (java.util.function.Consumer<Object>) t -> safeTask.run(),
                        delayTicks * 50L,
                        java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea as\u00edncrona con delay en Folia: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, safeTask, delayTicks);
        }
    }

    /**
     * A common handle over a BukkitTask or a Folia scheduled task, so callers can cancel either
     * without knowing which scheduler created it.
     */
    public interface WrappedTask {
        void cancel();
    }

    /**
     * Returns null if Folia scheduling fails, so callers holding the result must check it before
     * calling cancel.
     */
    public static WrappedTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Runnable safeTask = wrapTask(plugin, task);

        if (foliaAvailable) {
            try {
                Object scheduler = globalSchedulerGetter.invoke(null);
                Object foliaTask = globalRunAtFixedRateMethod.invoke(scheduler,
                        plugin,
                        (java.util.function.Consumer<Object>) t -> safeTask.run(),
                        Math.max(1L, delayTicks),
                        periodTicks);

                // Folia's task type is only reached through reflection, so cancel looks up its
                // public cancel method on each call; failures are printed, not thrown.
                return new WrappedTask() {
                    @Override
                    public void cancel() {
                        try {
                            Method cancelMethod = foliaTask.getClass().getMethod("cancel");
                            cancelMethod.setAccessible(true);
                            cancelMethod.invoke(foliaTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea repetitiva en Folia: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        } else {
            // BukkitTask.cancel is called directly; no reflection is needed on this branch.
            org.bukkit.scheduler.BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, safeTask, delayTicks, periodTicks);
            return new WrappedTask() {
                @Override
                public void cancel() {
                    bukkitTask.cancel();
                }
            };
        }
    }

    public static WrappedTask runTaskTimerAsync(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Runnable safeTask = wrapTask(plugin, task);

        if (foliaAvailable) {
            try {
                Object scheduler = asyncSchedulerGetter.invoke(null);
                Object foliaTask = asyncRunAtFixedRateMethod.invoke(scheduler,
                        plugin,
                        (java.util.function.Consumer<Object>) t -> safeTask.run(),
                        delayTicks * 50L,
                        periodTicks * 50L,
                        java.util.concurrent.TimeUnit.MILLISECONDS);

                return new WrappedTask() {
                    @Override
                    public void cancel() {
                        try {
                            Method cancelMethod = foliaTask.getClass().getMethod("cancel");
                            cancelMethod.setAccessible(true);
                            cancelMethod.invoke(foliaTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } catch (Exception e) {
                plugin.getLogger().severe("Error al programar tarea repetitiva as\u00edncrona en Folia: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        } else {
            org.bukkit.scheduler.BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, safeTask, delayTicks, periodTicks);
            return new WrappedTask() {
                @Override
                public void cancel() {
                    bukkitTask.cancel();
                }
            };
        }
    }

    // ==================== MÉTODOS ESPECÍFICOS PARA ENTIDADES (FOLIA) ====================

    public static void runEntityTask(Plugin plugin, Entity entity, Runnable task) {
        Runnable safeTask = wrapTask(plugin, task);
        if (foliaAvailable) {
            try {
                Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                Method executeMethod = entityScheduler.getClass().getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                // The wrapped task is passed as both the task and the retired callback, with a
                // one-tick delay, so it also runs if the entity is removed first. If reflection
                // fails, the task falls back to the global scheduler.
                executeMethod.invoke(entityScheduler, plugin, safeTask, safeTask, 1L);
            } catch (Exception e) {
                plugin.getLogger().severe("Error al ejecutar runEntityTask en Folia: " + e.getMessage());
                // Fallback
                runTask(plugin, safeTask);
            }
        } else {
            // Without Folia the entity is ignored and the task runs on the main thread on the next
            // tick.
            Bukkit.getScheduler().runTask(plugin, safeTask);
        }
    }

    public static void runEntityTaskLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        Runnable safeTask = wrapTask(plugin, task);
        if (foliaAvailable) {
            try {
                Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                // El retorno de runDelayed se ignora
                Method runDelayedMethod = entityScheduler.getClass().getMethod("runDelayed", Plugin.class, java.util.function.Consumer.class, Runnable.class, long.class);
                // With a null retired callback nothing runs if the entity is removed before the
                // delay ends. A reflection failure falls back to the global delayed scheduler.
                runDelayedMethod.invoke(entityScheduler, plugin, (java.util.function.Consumer<Object>) t -> safeTask.run(), null, Math.max(1L, delayTicks));
            } catch (Exception e) {
                plugin.getLogger().severe("Error al ejecutar runEntityTaskLater en Folia: " + e.getMessage());
                runTaskLater(plugin, safeTask, delayTicks);
            }
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, safeTask, delayTicks);
        }
    }

    public static WrappedTask runEntityTaskTimer(Plugin plugin, Entity entity, Runnable task, long delayTicks, long periodTicks) {
        Runnable safeTask = wrapTask(plugin, task);
        if (foliaAvailable) {
            try {
                Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                Object foliaTask = entityScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, java.util.function.Consumer.class, Runnable.class, long.class, long.class)
                        .invoke(entityScheduler, plugin, (java.util.function.Consumer<Object>) t -> safeTask.run(), null, Math.max(1L, delayTicks), periodTicks);

                return new WrappedTask() {
                    @Override
                    public void cancel() {
                        try {
                            Method cancelMethod = foliaTask.getClass().getMethod("cancel");
                            cancelMethod.setAccessible(true);
                            cancelMethod.invoke(foliaTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } catch (Exception e) {
                plugin.getLogger().severe("Error al ejecutar runEntityTaskTimer en Folia: " + e.getMessage());
                return runTaskTimer(plugin, safeTask, delayTicks, periodTicks);
            }
        } else {
            // Outside Folia an entity timer is a plain main-thread timer, and the entity argument
            // is unused.
            org.bukkit.scheduler.BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, safeTask, delayTicks, periodTicks);
            return new WrappedTask() {
                @Override
                public void cancel() {
                    bukkitTask.cancel();
                }
            };
        }
    }

    // ==================== MÉTODOS AUXILIARES ====================

    public static void teleport(Entity entity, Location location) {
        // The future returned by teleportAsync is ignored, so the teleport may finish after this
        // method returns. Any reflection failure falls back to the synchronous teleport.
        if (foliaAvailable) {
            try {
                // En Folia, el método es teleportAsync
                Method teleportAsyncMethod = entity.getClass().getMethod("teleportAsync", Location.class);
                teleportAsyncMethod.invoke(entity, location);
            } catch (Exception e) {
                // Si falla el async, intentar el teleport normal
                entity.teleport(location);
            }
        } else {
            entity.teleport(location);
        }
    }
}
