/*
 * Lets AbstractHttpProvider talk to Claude's Messages API. The overrides give the fixed endpoint,
 * the key and version headers, and a JSON body that keeps the system prompt apart from the single
 * user message. A parser turns the reply into plain text.
 */
package org.selvira.serverassistantai.ai.provider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Anthropic's Claude Messages API. */
final class ClaudeProvider extends AbstractHttpProvider {

    ClaudeProvider(HttpClient httpClient, Logger logger, String apiKey, String model, int maxTokens) {
        super(httpClient, logger, apiKey, model, maxTokens);
    }

    @Override
    public String getName() {
        return "Claude";
    }

    @Override
    protected void addHeaders(HttpRequest.Builder builder) {
        builder.header("x-api-key", apiKey)
                .header("anthropic-version", "2023-06-01");
    }

    @Override
    protected URI getEndpoint() {
        return URI.create("https://api.anthropic.com/v1/messages");
    }

    @Override
    protected String buildRequestBody(String systemPrompt, String userMessage) {
        // Map.of throws NullPointerException on a null value, so a null model, prompt or message
        // fails here.
        return new Gson().toJson(Map.of(
                "model", model,
                "max_tokens", maxTokens,
                "system", systemPrompt,
                "messages", List.of(Map.of("role", "user", "content", userMessage))));
    }

    @Override
    protected String parseResponse(JsonObject root) {
        StringBuilder text = new StringBuilder();
        // A reply without content gives "". Otherwise only blocks of type text are joined, in
        // order, so text a, a tool_use block and text b give "ab".
        JsonArray content = root.has("content") ? root.getAsJsonArray("content") : new JsonArray();
        for (JsonElement block : content) {
            if ("text".equals(block.getAsJsonObject().get("type").getAsString())) {
                text.append(block.getAsJsonObject().get("text").getAsString());
            }
        }
        return text.toString();
    }
}
