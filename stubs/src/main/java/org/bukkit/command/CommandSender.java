package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Paper's CommandSender, an Adventure Audience as in Paper. */
public interface CommandSender extends Audience {

    boolean hasPermission(String name);
}
