// Stand-in for the Bukkit API, written for this project.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares fewer methods than Bukkit's, which also has runTaskLaterAsynchronously.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
