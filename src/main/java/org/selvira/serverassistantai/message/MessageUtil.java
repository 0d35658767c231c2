/*
 * Builds the chat components shown to players and the console from message templates in
 * config.yml, substituting placeholders before colour codes are parsed.
 */
package org.selvira.serverassistantai.message;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;
import org.selvira.serverassistantai.ServerAssistantAI;

/** Reads messages from the config, fills in placeholders and turns "&" colour codes into components. */
public final class MessageUtil {

    private MessageUtil() {
        // no instances
    }

    /** Sends the message at key; placeholderValuePairs alternate a placeholder and its value. */
    public static void send(CommandSender sender, String key, String... placeholderValuePairs) {
        sender.sendMessage(get(key, placeholderValuePairs));
    }

    public static Component get(String key, String... placeholderValuePairs) {
        // The key itself is the fallback text, so a message missing from the config shows up as
        // its key.
        String text = ServerAssistantAI.getInstance().getConfig().getString(key, key);
        // Pairs are applied in order, each replacing every occurrence. A trailing placeholder
        // without a value is ignored, and a value that contains a later placeholder gets replaced
        // too.
        for (int i = 0; i + 1 < placeholderValuePairs.length; i += 2) {
            text = text.replace(placeholderValuePairs[i], placeholderValuePairs[i + 1]);
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
