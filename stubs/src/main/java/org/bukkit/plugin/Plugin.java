package org.bukkit.plugin;

/** Stand-in for Paper's Plugin: the plugin only hands itself to the scheduler. */
public interface Plugin {
}
