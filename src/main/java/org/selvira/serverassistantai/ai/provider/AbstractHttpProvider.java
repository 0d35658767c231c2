package org.selvira.serverassistantai.ai.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Handles the request flow shared by all providers: the status check, the JSON object check and
 * the empty-text check. Subclasses supply the endpoint, headers, body and parsing.
 */
abstract class AbstractHttpProvider implements AIProvider {

    /**
     * Limits the whole request. This is separate from the 10 second connect timeout on the shared
     * client.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /** max length of the logged api error, so long api error messages dont flood the log */
    private static final int MAX_LOGGED_ERROR_LENGTH = 300;

    protected final HttpClient httpClient;
    protected final Logger logger;
    protected final String apiKey;
    protected final String model;
    protected final int maxTokens;

    protected AbstractHttpProvider(HttpClient httpClient, Logger logger,
                                   String apiKey, String model, int maxTokens) {
        this.httpClient = httpClient;
        this.logger = logger;
        // Null becomes "" and whitespace is trimmed, so isConfigured() and the redaction in
        // extractErrorMessage see the key as it is sent.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model;
        this.maxTokens = maxTokens;
    }

    @Override
    public boolean isConfigured() {
        // A placeholder value starting with "YOUR_" counts as not configured.
        return !apiKey.isBlank() && !apiKey.startsWith("YOUR_");
    }

    // --- provider specific ---

    /** Adds the api specific headers. (apiKey etc) */
    protected abstract void addHeaders(HttpRequest.Builder builder);

    protected abstract URI getEndpoint();

    protected abstract String buildRequestBody(String systemPrompt, String userMessage);

    protected abstract String parseResponse(JsonObject root);

    // --- request ---

    @Override
    public String generate(String systemPrompt, String userMessage) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(getEndpoint())
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json");

        // Runs after Content-Type is set. HttpRequest.Builder.header adds a value rather than
        // replacing one, so a subclass that sets Content-Type again sends it twice.
        addHeaders(builder);

        HttpRequest request = builder
                .POST(HttpRequest.BodyPublishers.ofString(buildRequestBody(systemPrompt, userMessage)))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 counts as success; any other status, including other 2xx codes, fails.
        // The raw body is never logged, only the extracted error message.
        if (response.statusCode() != 200) {
            logger.warning(getName() + " API returned HTTP " + response.statusCode()
                    + extractErrorMessage(response.body()));
            throw new IOException(getName() + " API request failed.");
        }

        // A malformed body throws from Gson here and reaches the caller like any other failure.
        JsonElement parsed = JsonParser.parseString(response.body());
        if (!parsed.isJsonObject()) {
            throw new IllegalStateException("AI returned an invalid response.");
        }

        // parseResponse must not return null, because trim() would then throw a
        // NullPointerException.
        String text = parseResponse(parsed.getAsJsonObject()).trim();
        if (text.isEmpty()) {
            throw new IllegalStateException("AI returned an empty response.");
        }
        return text;
    }

    /**
     * Pulls "error.message" (or a plain "error" string) out of an api error body so the
     * administrator sees the actual reason instead of just the status code.
     *
     * @return something like ": Request too large" or "" if no message can be read
     */
    private String extractErrorMessage(String body) {
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("error")) {
                return "";
            }

            JsonElement error = parsed.getAsJsonObject().get("error");
            String message = null;
            if (error.isJsonObject() && error.getAsJsonObject().has("message")) {
                message = error.getAsJsonObject().get("message").getAsString();
            } else if (error.isJsonPrimitive()) {
                message = error.getAsString();
            }

            if (message == null || message.isBlank()) {
                return "";
            }
            if (message.length() > MAX_LOGGED_ERROR_LENGTH) {
                message = message.substring(0, MAX_LOGGED_ERROR_LENGTH) + "...";
            }

            // never let the api key end up in the log, a provider could echo it back in its error message
            if (!apiKey.isBlank()) {
                message = message.replace(apiKey, "***");
            }
            return ": " + message;
        } catch (Exception e) {
            return ""; // err or not json, dont log the raw body
        }
    }
}
