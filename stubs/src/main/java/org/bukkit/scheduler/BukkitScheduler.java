package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's BukkitScheduler: runTask runs the task on the main thread. */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);
}
