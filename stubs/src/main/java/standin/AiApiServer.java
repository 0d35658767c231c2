package standin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Gemini, Anthropic and OpenAI web APIs, which can't be reached here. Answers each
 * API's request at its real path in its own response shape and refuses one without its key header
 * (401). The answer comes from the request: the lines of the system prompt's SERVER INFORMATION that
 * share the most words of four or more letters with the question, cut to the token limit (a word a
 * token), or a sentence saying that the information is not available.
 */
public final class AiApiServer {

    /** Usage: java -Djavax.net.ssl.keyStore=FILE -Djavax.net.ssl.keyStorePassword=PASS standin.AiApiServer PORT */
    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        register(server).start();
    }

    /** Adds the three APIs' paths to a server, HTTP or HTTPS. */
    public static HttpServer register(HttpServer server) {
        server.createContext("/v1beta/models/", api("x-goog-api-key", request -> Map.of("candidates", List.of(
                Map.of("content", Map.of("role", "model", "parts", List.of(Map.of("text", answer(
                        at(request, "systemInstruction", "parts", 0, "text"),
                        at(request, "contents", -1, "parts", 0, "text"),
                        at(request, "generationConfig", "maxOutputTokens"))))))))));
        server.createContext("/v1/messages", api("x-api-key", request -> Map.of("role", "assistant",
                "content", List.of(Map.of("type", "text", "text", answer(at(request, "system"),
                        at(request, "messages", -1, "content"), at(request, "max_tokens")))))));
        server.createContext("/v1/chat/completions", api("Authorization", request -> Map.of("choices", List.of(
                Map.of("message", Map.of("role", "assistant", "content", answer(at(request, "messages", 0, "content"),
                        at(request, "messages", -1, "content"), at(request, "max_completion_tokens"))))))));
        return server;
    }

    private static HttpHandler api(String keyHeader, Function<JsonElement, Object> reply) {
        return exchange -> {
            String key = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst(keyHeader), "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean keyed = !key.replaceFirst("^Bearer\\s*", "").isBlank();
            byte[] response = new Gson().toJson(keyed ? reply.apply(JsonParser.parseString(body))
                    : Map.of("error", Map.of("message", "No API key in the " + keyHeader + " header.")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(keyed ? 200 : 401, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        };
    }

    /** The value at a path of object keys and array indices (a negative index counts from the end). */
    private static String at(JsonElement element, Object... path) {
        for (Object step : path) {
            JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : null;
            element = step instanceof Integer index
                    ? array.get(index < 0 ? array.size() + index : index)
                    : element.getAsJsonObject().get((String) step);
        }
        return element.getAsString();
    }

    static String answer(String systemPrompt, String question, String maxTokens) {
        String marker = "SERVER INFORMATION:";
        Set<String> asked = words(question);
        List<String> best = new ArrayList<>();
        int bestShared = 1;
        for (String line : systemPrompt.substring(systemPrompt.lastIndexOf(marker) + marker.length()).split("\\R")) {
            Set<String> shared = words(line);
            shared.retainAll(asked);
            if (shared.size() > bestShared) {
                best.clear();
                bestShared = shared.size();
            }
            if (shared.size() == bestShared) {
                best.add(line.strip());
            }
        }
        if (best.isEmpty()) {
            return "Sorry, that information is not available in the server information.";
        }
        String[] tokens = String.join(" ", best).split("\\s+");
        return String.join(" ", Arrays.copyOf(tokens, Math.min(tokens.length, Integer.parseInt(maxTokens))));
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.removeIf(word -> word.length() < 4);
        return words;
    }
}
