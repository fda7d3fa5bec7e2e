// Stand-in for the server API (Bukkit).
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
