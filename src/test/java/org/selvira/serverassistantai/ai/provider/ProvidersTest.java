/*
 * Checks each provider's endpoint, headers, request body and reply parsing directly, without any
 * network call. The providers get a null client and logger because nothing is sent.
 */
package org.selvira.serverassistantai.ai.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class ProvidersTest {

    /**
     * Parsed leniently, so expectations can use unquoted keys and single quotes. JsonObject
     * equality ignores key order, which Map.of does not fix.
     */
    private static JsonObject json(String lenientJson) {
        return JsonParser.parseString(lenientJson).getAsJsonObject();
    }

    private static String request(AbstractHttpProvider provider) {
        // The request is built only to read back the headers that addHeaders set, given as the
        // endpoint followed by the header map.
        HttpRequest.Builder builder = HttpRequest.newBuilder(provider.getEndpoint());
        provider.addHeaders(builder);
        return provider.getEndpoint() + " " + builder.build().headers().map();
    }

    @Test
    void geminiAndClaudeSendTheirRequestsAndReadTheirAnswers() {
        // The key is padded with spaces, and the expected header holds just "key".
        GeminiProvider gemini = new GeminiProvider(null, null, " key ", "flash", 7);
        assertEquals("https://generativelanguage.googleapis.com/v1beta/models/flash:generateContent"
                + " {x-goog-api-key=[key]}", request(gemini));
        assertEquals(json("{systemInstruction:{parts:[{text:'sys'}]}, contents:[{role:'user',parts:[{text:'q'}]}],"
                + " generationConfig:{maxOutputTokens:7}}"), json(gemini.buildRequestBody("sys", "q")));
        // With two candidates, only the first counts, so parts a and b give "ab" and c is dropped.
        assertEquals("ab", gemini.parseResponse(json("{candidates:[{content:{parts:[{text:'a'},{text:'b'}]}},"
                + " {content:{parts:[{text:'c'}]}}]}")));
        assertEquals("", gemini.parseResponse(json("{candidates:[]}")));

        ClaudeProvider claude = new ClaudeProvider(null, null, "key", "haiku", 7);
        assertEquals("https://api.anthropic.com/v1/messages {anthropic-version=[2023-06-01], x-api-key=[key]}",
                request(claude));
        assertEquals(json("{model:'haiku', max_tokens:7, system:'sys', messages:[{role:'user',content:'q'}]}"),
                json(claude.buildRequestBody("sys", "q")));
        assertEquals("ab", claude.parseResponse(json("{content:[{type:'text',text:'a'},{type:'tool_use'},"
                + " {type:'text',text:'b'}]}")));
    }
}
