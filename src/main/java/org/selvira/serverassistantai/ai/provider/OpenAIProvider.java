/*
 * Speaks the Chat Completions format to OpenAI or to any server at baseUrl that accepts it. The
 * system prompt and the question go as two messages, and the text of the first choice comes back.
 * getName stays "OpenAI" whatever the base url points to.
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

/** OpenAI's Chat Completions API, or a compatible API at another base url. */
final class OpenAIProvider extends AbstractHttpProvider {

    private final String baseUrl;

    OpenAIProvider(HttpClient httpClient, Logger logger, String apiKey, String model, int maxTokens,
                   String baseUrl) {
        super(httpClient, logger, apiKey, model, maxTokens);
        this.baseUrl = baseUrl;
    }

    @Override
    public String getName() {
        return "OpenAI";
    }

    @Override
    protected void addHeaders(HttpRequest.Builder builder) {
        builder.header("Authorization", "Bearer " + apiKey);
    }

    @Override
    protected URI getEndpoint() {
        return URI.create(baseUrl + "/chat/completions");
    }

    @Override
    protected String buildRequestBody(String systemPrompt, String userMessage) {
        return new Gson().toJson(Map.of(
                "model", model,
                "messages", List.of(
                        Map.of("role", "system", "content", systemPrompt),
                        Map.of("role", "user", "content", userMessage)),
                "max_completion_tokens", maxTokens));
    }

    @Override
    protected String parseResponse(JsonObject root) {
        JsonArray choices = root.getAsJsonArray("choices");
        // Every missing step yields "": no choices, an empty list, no message, no content, a JSON
        // null content, or content that is an array or object. A number or boolean content is
        // returned as its text.
        JsonObject message = choices == null || choices.isEmpty()
                ? null : choices.get(0).getAsJsonObject().getAsJsonObject("message");
        JsonElement content = message == null ? null : message.get("content");
        return content != null && content.isJsonPrimitive() ? content.getAsString() : "";
    }
}
