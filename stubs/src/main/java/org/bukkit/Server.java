package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's Server. */
public interface Server {

    BukkitScheduler getScheduler();
}
