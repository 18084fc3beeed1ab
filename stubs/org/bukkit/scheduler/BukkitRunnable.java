// Bukkit API stand-in.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Can be scheduled twice; Bukkit refuses.
     */
    public BukkitTask runTask(Plugin plugin) { return Bukkit.getScheduler().runTask(plugin, this); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period); }
}
