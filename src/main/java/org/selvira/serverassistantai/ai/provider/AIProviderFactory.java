/*
 * Maps the "ai.provider" config value to a concrete provider. Each provider reads its key and
 * model from its own config section, and all providers share one response length limit.
 */
package org.selvira.serverassistantai.ai.provider;

import java.net.http.HttpClient;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Creates the {@link AIProvider} which is configured via "ai.provider" in the config.
 */
public final class AIProviderFactory {

    private AIProviderFactory() {
        // no instances
    }

    /**
     * @return the provider or null if the name in the config is not recognized
     */
    public static AIProvider create(FileConfiguration config, HttpClient httpClient, Logger logger) {
        // Trimmed and lowercased so values like " Claude " still match; "anthropic" and "chatgpt"
        // are accepted as aliases.
        String name = config.getString("ai.provider", "gemini").trim().toLowerCase();
        int maxTokens = config.getInt("ai.max-response-length", 500);

        return switch (name) {
            case "gemini" -> new GeminiProvider(
                    httpClient, logger,
                    config.getString("ai.gemini.api-key", ""),
                    config.getString("ai.gemini.model", "gemini-3.5-flash-lite"),
                    maxTokens
            );
            case "claude", "anthropic" -> new ClaudeProvider(
                    httpClient, logger,
                    config.getString("ai.claude.api-key", ""),
                    config.getString("ai.claude.model", "claude-haiku-5-5"),
                    maxTokens
            );
            // Only the OpenAI provider takes a configurable base URL, read from
            // ai.openai.base-url.
            case "openai", "chatgpt" -> new OpenAIProvider(
                    httpClient, logger,
                    config.getString("ai.openai.api-key", ""),
                    config.getString("ai.openai.model", "gpt-5-mini"),
                    maxTokens,
                    config.getString("ai.openai.base-url", "https://api.openai.com/v1")
            );
            // An unknown name returns null instead of throwing, so callers must check for it.
            default -> null;
        };
    }
}
