/*
 * Tests Llm directly against a MockWebServer, with aiBase pointing at the server's /v1 path.
 * Responses are queued in order. The server's running request count after each call shows how many
 * HTTP attempts Llm made.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Llm's rules against a scripted server. */
@RunWith(RobolectricTestRunner.class)
public class LlmTest {
    private final MockWebServer web = new MockWebServer();
    private JSONObject s;

    @Before public void up() throws Exception {
        web.start();
        s = new JSONObject().put("aiKey", "k").put("aiModel", "m").put("aiBase", web.url("/v1").toString());
    }

    @After public void down() throws IOException { web.shutdown(); }

    /**
     * Wraps the content in the reply shape that Llm reads: choices[0].message.content.
     */
    private static MockResponse reply(String content) throws Exception {
        return new MockResponse().setBody(new JSONObject().put("choices", new JSONArray()
                .put(new JSONObject().put("message", new JSONObject().put("content", content)))).toString());
    }

    @Test public void busyIsRetriedThenReportedAndRefusalEndsAtOnce() throws Exception {
        // One 503 is followed by success, so translate retries and returns the second reply.
        web.enqueue(new MockResponse().setResponseCode(503));
        web.enqueue(reply("Labas"));
        assertEquals("Labas", Llm.translate(s, "Hello", "en", "lt"));
        // Three 429s use up the retries for the one configured model, so chat throws the busy
        // message. Two earlier requests plus three makes five.
        for (int i = 0; i < 3; i++) web.enqueue(new MockResponse().setResponseCode(429));
        try { Llm.chat(s, "sys", "u", false, 0); fail(); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().contains("busy right now (tried 1 model)")); }
        assertEquals(5, web.getRequestCount());
        // A 401 is not retried: exactly one more request is made, and the error carries the status
        // and the body.
        web.enqueue(new MockResponse().setResponseCode(401).setBody("bad key"));
        try { Llm.chat(s, "sys", "u", false, 0); fail(); }
        catch (IOException e) { assertEquals("HTTP 401 bad key", e.getMessage()); }
        assertEquals(6, web.getRequestCount());
    }

    @Test public void batchReplyKeepsOneTextPerLineWhateverTheIndexes() throws Exception {
        web.enqueue(reply("```json\n{\"t\":[{\"i\":2,\"text\":\"c\"},{\"i\":0,\"text\":\"a\"},{\"i\":2,\"text\":\"C\"},{\"i\":9,\"text\":\"x\"}]}\n```"));
        JSONArray lines = new JSONArray();
        for (String t : new String[] {"A", "B", "Cc"}) lines.put(new JSONObject().put("text", t).put("from", "en").put("to", "lt"));
        assertEquals(java.util.Arrays.asList("a", "", "C"), Llm.translateBatch(s, lines));
        // The request asks for a JSON object response and names the target language in full.
        JSONObject sent = new JSONObject(web.takeRequest().getBody().readUtf8());
        assertEquals("json_object", sent.getJSONObject("response_format").getString("type"));
        assertTrue(sent.getJSONArray("messages").getJSONObject(1).getString("content").contains("\"to\":\"Lithuanian\""));
    }
}
