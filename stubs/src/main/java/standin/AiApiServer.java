package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Gemini, Anthropic and OpenAI web APIs: answers each at its real path from the
 * SERVER INFORMATION lines of the request that share the most words with the question.
 */
public final class AiApiServer {

    /** Takes the port; the key store is the JVM's default (javax.net.ssl.keyStore). */
    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        register(server).start();
    }

    public static HttpServer register(HttpServer server) {
        // The model in the path and Anthropic's version header are ignored here, while the real
        // services check both.
        server.createContext("/v1beta/models/", api("x-goog-api-key", request -> Map.of("candidates", List.of(
                Map.of("content", Map.of("role", "model", "parts", List.of(Map.of("text", answer(
                        at(request, "systemInstruction", "parts", 0, "text"),
                        at(request, "contents", 0, "parts", 0, "text"),
                        at(request, "generationConfig", "maxOutputTokens"))))))))));
        server.createContext("/v1/messages", api("x-api-key", request -> Map.of("role", "assistant",
                "content", List.of(Map.of("type", "text", "text", answer(at(request, "system"),
                        at(request, "messages", 0, "content"), at(request, "max_tokens")))))));
        server.createContext("/v1/chat/completions", api("Authorization", request -> Map.of("choices", List.of(
                Map.of("message", Map.of("role", "assistant", "content", answer(at(request, "messages", 0, "content"),
                        at(request, "messages", 1, "content"), at(request, "max_completion_tokens"))))))));
        return server;
    }

    private static HttpHandler api(String keyHeader, Function<JsonElement, Object> reply) {
        return exchange -> {
            String key = exchange.getRequestHeaders().getFirst(keyHeader);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the presence of a key is checked, so any non-blank value gets an answer; the
            // real services reject invalid keys with an error.
            boolean keyed = key != null && !key.replaceFirst("^Bearer\\s*", "").isBlank();
            byte[] response = new Gson().toJson(keyed ? reply.apply(JsonParser.parseString(body))
                    : Map.of("error", Map.of("message", "No API key in the " + keyHeader + " header.")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(keyed ? 200 : 401, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        };
    }

    private static String at(JsonElement element, Object... path) {
        for (Object step : path) {
            element = step instanceof Integer index ? element.getAsJsonArray().get(index)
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
        // The reply is cut at the token limit counted as whitespace-separated words, unlike the
        // real APIs, which count model tokens.
        return String.join(" ", Arrays.copyOf(tokens, Math.min(tokens.length, Integer.parseInt(maxTokens))));
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.removeIf(word -> word.length() < 4);
        return words;
    }
}
