package org.selvira.serverassistantai.ai.provider;

/**
 * A common interface to call an AI model with a system prompt and a user prompt.
 */
public interface AIProvider {

    /**
     * @return the human readable name of the provider
     */
    String getName();

    /** @return true if an apiKey has been found in the config */
    boolean isConfigured();

    /**
     * Sends a generation request to the provider and returns the text of the generated content.
     *
     * @param systemPrompt trusted instructions and server information
     * @param userMessage  the untrusted message of the player
     * @return the generated text (never null)
     * @throws Exception on any network, api or parsing error
     */
    String generate(String systemPrompt, String userMessage) throws Exception;
}
