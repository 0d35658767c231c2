/*
 * Merges new default keys from the config.yml packed with the plugin into the one in the data
 * folder. The file is written and the plugin's config reloaded only when a key was added.
 */
package org.selvira.serverassistantai.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Adds the keys that a newer version brings to an older config.yml, keeping the admin's values. */
public final class ConfigUpdater {

    private ConfigUpdater() {
        // no instances
    }

    public static void update(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource("config.yml"), StandardCharsets.UTF_8));

        boolean changed = false;
        // Only leaf keys missing from the file are copied, so values already set stay and a new
        // section arrives leaf by leaf. An old file with just ai.provider: claude keeps claude and
        // gains message.thinking with its default.
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key) && !config.contains(key)) {
                config.set(key, defaults.get(key));
                changed = true;
            }
        }
        if (!changed) {
            return;
        }

        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not add the new keys to config.yml: " + exception.getMessage());
        }
        // This reload runs even when saving failed, so the plugin then uses the file as it is on
        // disk.
        plugin.reloadConfig();
    }
}
