package org.bukkit.command;

/** Stand-in for Paper's Command: the plugin only receives it. */
public abstract class Command {
}
