/*
 * Wraps the Bukkit scheduler and ties every task to the plug-in, so cancelAll can stop them all at
 * once. run, runGlobal and runLater put work on the server main thread. runAsync and timerAsync
 * use the async pool, and their delays and periods are counted in server ticks.
 */
package dev.zenvitro.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Where tasks run: the server thread for players and the world, the async pool for the rest. */
public final class Scheduler {

    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs the task on the thread that owns the player. */
    public void run(Player player, Runnable task) {
        // The task is scheduled on the main thread for the next tick, exactly as runGlobal does
        // it.
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public BukkitTask runLater(Runnable task, long ticks) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    public BukkitTask timerAsync(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    public void cancelAll() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
