// Stand-in of the Paper API (org.bukkit.scheduler.BukkitTask): only what GhostSMP calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
