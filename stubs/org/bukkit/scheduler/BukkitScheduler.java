// Bukkit API stand-in.
package org.bukkit.scheduler;

import java.util.List;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    List<BukkitTask> getPendingTasks();
}
