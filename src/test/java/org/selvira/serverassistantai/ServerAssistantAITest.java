/*
 * Runs the compiled plugin end to end inside StandInServer. Each test writes a config.yml into a
 * temporary plugins folder, starts the server, types console lines and player lines starting with
 * "/", and searches the captured output. A reply to a question appears only after the next queued
 * main-thread task is run, which is why questions are followed by expect(null, ...).
 */
package org.selvira.serverassistantai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AiApiServer;

class ServerAssistantAITest {

    @TempDir
    File plugins;
    /**
     * Holds all output for the whole test; expect searches only what came after its mark.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private static HttpServer startApi() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the base url.
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.start();
        return api;
    }

    private Path file(String name) {
        return plugins.toPath().resolve("ServerAssistantAI/" + name);
    }

    private void start(String config) throws Exception {
        Files.createDirectories(file(""));
        // Written before the server is built, because its constructor already runs onEnable.
        Files.writeString(file("config.yml"), config);
        // target/classes must already hold the compiled plugin and its plugin.yml.
        server = new StandInServer(new File("target/classes"), plugins, new PrintStream(output, true));
    }

    private void edit(Object... pathValuePairs) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml").toFile());
        for (int i = 0; i < pathValuePairs.length; i += 2) {
            config.set((String) pathValuePairs[i], pathValuePairs[i + 1]);
        }
        config.save(file("config.yml").toFile());
    }

    /** Checks what a typed line prints, or with null all output once the main thread's next task ran. */
    private void expect(String line, String printed) throws Exception {
        // With a line, only output after this mark counts. With null the mark resets to 0, so
        // anything printed since start may match.
        int mark = output.toString().length();
        if (line == null) {
            assertTrue(server.runNextTask(10_000));
            mark = 0;
        } else {
            server.type(line);
        }
        String shown = output.toString().substring(mark);
        assertTrue(shown.contains(printed), shown);
    }

    @Test
    void startWritesTheDefaultsAndAddsMissingKeysToAnOlderConfig() throws Exception {
        start("ai:\n  provider: claude\n");
        assertTrue(output.toString().contains("ServerAssistantAI enabled."));
        assertTrue(Files.exists(file("server-information.txt")));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml").toFile());
        assertEquals("claude", config.getString("ai.provider"));
        // The old file lacked message.thinking, so finding its default here shows missing keys
        // were added while ai.provider stayed claude.
        assertEquals("&7Thinking...", config.getString("message.thinking"));
        expect("stop", "ServerAssistantAI disabled.");
    }

    @Test
    void aPlayerAsksThroughOpenAIAndTheKnowledgeFileIsReadOnEveryQuestion() throws Exception {
        HttpServer api = AiApiServer.register(startApi());
        // The /v1 suffix routes requests to AiApiServer's /v1/chat/completions, and cooldown 0
        // lets the next questions follow at once.
        start("ai:\n  provider: openai\n  cooldown: 0\n  openai:\n    api-key: sk-1\n    base-url: http://localhost:"
                + api.getAddress().getPort() + "/v1\n");
        expect("/assistance how do I get to spawn?", "[Player action bar] Thinking...");
        expect(null, "[Player] [Assistant] The spawn is reached with /spawn.");

        Files.writeString(file("server-information.txt"), "// The secret portal is behind spawn.\n");
        server.type("/assistance where is the secret portal?");
        // This line shares secret and portal with the question, so AiApiServer would answer from
        // it. Expecting "not available" means lines starting with // must not reach the prompt.
        expect(null, "not available");

        Files.delete(file("server-information.txt"));
        server.type("/assistance where is the secret portal?");
        expect(null, "Failed to get AI response: java.io.IOException: Knowledge file not found");
        api.stop(0);
    }

    @Test
    void theChecksOnTheWayToAnAnswerAndReload() throws Exception {
        start("assistant:\n  max-prompt-length: 12\n");
        expect("/assistance", "Usage: /assistance <question>");
        // "is this too long?" has 17 characters, over the limit of 12.
        expect("/assistance is this too long?", "The limit is 12 characters.");
        expect("/assistance hi", "No API key is set for Gemini.");
        expect("assistance hi", "Only players can ask questions.");

        edit("ai.provider", "nope");
        // A "/" line comes from the player, who holds no permissions in StandInServer; without the
        // "/" the console runs reload.
        expect("/assistance reload", "You don't have permission to do that.");
        expect("assistance reload", "ServerAssistantAI config reloaded.");
        expect("/assistance hi", "The assistant is not set up correctly.");
        assertTrue(output.toString().contains("Unknown ai.provider \"nope\""));

        edit("ai.provider", "anthropic", "ai.claude.api-key", "YOUR_KEY");
        server.type("assistance reload");
        expect("/assistance hi", "No API key is set for Claude.");

        HttpServer api = startApi();
        // A body containing "empty" gets 200 with no choices; anything else gets 429 with an error
        // naming the key. Both bodies are lenient JSON.
        api.createContext("/", exchange -> {
            boolean empty = new String(exchange.getRequestBody().readAllBytes()).contains("empty");
            byte[] body = (empty ? "{choices:[]}" : "{error:{message:'Key sk-1 is over its limit'}}").getBytes();
            exchange.sendResponseHeaders(empty ? 200 : 429, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // There is no /v1 here, so requests hit /chat/completions and fall to the "/" context.
        edit("ai.provider", "chatgpt", "ai.openai.api-key", "sk-1", "ai.openai.base-url", "http://localhost:"
                + api.getAddress().getPort());
        server.type("assistance reload");
        expect("/assistance hi", "Thinking...");
        // The first answer has not run yet, and the cooldown left at its default rejects this
        // second question.
        expect("/assistance hi", "Please wait 3 seconds before asking again.");
        expect(null, "The assistant could not answer right now.");
        assertTrue(output.toString().contains("OpenAI API returned HTTP 429: Key *** is over its limit"));

        edit("ai.cooldown", 0);
        server.type("assistance reload");
        server.type("/assistance empty");
        expect(null, "AI returned an empty response.");
        api.stop(0);
    }
}
