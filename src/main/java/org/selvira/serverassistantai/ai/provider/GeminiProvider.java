/*
 * Lets AbstractHttpProvider call Gemini's generateContent. The model sits in the URL path and the
 * key in a header. The body carries the system prompt as systemInstruction, the question as one
 * user turn and the token limit as maxOutputTokens.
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
import com.google.gson.JsonObject;

/** Google's Gemini generateContent API. */
final class GeminiProvider extends AbstractHttpProvider {

    GeminiProvider(HttpClient httpClient, Logger logger, String apiKey, String model, int maxTokens) {
        super(httpClient, logger, apiKey, model, maxTokens);
    }

    @Override
    public String getName() {
        return "Gemini";
    }

    @Override
    protected void addHeaders(HttpRequest.Builder builder) {
        builder.header("x-goog-api-key", apiKey);
    }

    @Override
    protected URI getEndpoint() {
        // The model is inserted unescaped, so "flash" gives .../models/flash:generateContent. A
        // name with characters not allowed in a URI makes URI.create throw
        // IllegalArgumentException.
        return URI.create("https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent");
    }

    @Override
    protected String buildRequestBody(String systemPrompt, String userMessage) {
        return new Gson().toJson(Map.of(
                "systemInstruction", Map.of("parts", List.of(Map.of("text", systemPrompt))),
                "contents", List.of(Map.of("role", "user", "parts", List.of(Map.of("text", userMessage)))),
                "generationConfig", Map.of("maxOutputTokens", maxTokens)));
    }

    @Override
    protected String parseResponse(JsonObject root) {
        StringBuilder text = new StringBuilder();
        // Only the first candidate counts, with its parts joined, so candidates with parts a, b
        // and then c give "ab". No candidates, an empty list, or a candidate without content or
        // parts gives "".
        JsonArray candidates = root.getAsJsonArray("candidates");
        JsonObject content = candidates == null || candidates.isEmpty()
                ? null : candidates.get(0).getAsJsonObject().getAsJsonObject("content");
        if (content != null && content.has("parts")) {
            content.getAsJsonArray("parts").forEach(part -> text.append(part.getAsJsonObject().get("text").getAsString()));
        }
        return text.toString();
    }
}
