/*
 * Bootstraps the plugin: on enable it copies the default config and knowledge file into the data
 * folder, brings the config up to date, and routes the "assistance" command to one
 * AssistanceCommand instance.
 */
package org.selvira.serverassistantai;

import org.bukkit.plugin.java.JavaPlugin;
import org.selvira.serverassistantai.command.AssistanceCommand;
import org.selvira.serverassistantai.utils.ConfigUpdater;

public final class ServerAssistantAI extends JavaPlugin {

    private static ServerAssistantAI instance;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        ConfigUpdater.update(this);

        // Passing false keeps an existing, edited knowledge file from being overwritten.
        saveResource("server-information.txt", false);

        getCommand("assistance").setExecutor(new AssistanceCommand(this));

        getLogger().info("ServerAssistantAI enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("ServerAssistantAI disabled.");
    }

    public static ServerAssistantAI getInstance() {
        return instance;
    }
}
