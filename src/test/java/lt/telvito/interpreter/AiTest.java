/*
 * Drives the app's AI features through the bridge helpers inherited from AppTest: meeting
 * summaries, the AI key check, live insights during a meeting, and AI batch translation, all
 * answered by the local test server. Each test first merges the AI key and the server's base URL
 * into the saved settings. It then reads results from page events, which msg and event wait for,
 * or from the stored recording through get.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AiTest extends AppTest {

    @Test public void summaryIsStoredInTheRecordingAndNeedsAKey() throws Exception {
        String id = str("createNote", "Plan", "");
        call("summarize", id, "en", "[00:01] Ana: We decided to ship on Friday.\n[00:05] Jonas: Who tests it?\n");
        // With no AI key saved yet, summarize answers with a sumerror event rather than sumdone.
        assertEquals("sumerror", event("sumerror").getString("type"));
        assertEquals("Add an AI key in Settings → AI first", msg("sumerror"));
        settings("aiKey", AI_KEY, "aiBase", server.aiBase());
        call("summarize", id, "en", "[00:01] Ana: We decided to ship on Friday.\n[00:05] Jonas: Who tests it?\n");
        JSONObject s = new JSONObject(msg("sumdone"));
        assertEquals("We decided to ship on Friday.", s.getString("title"));
        // The summary is also written into the recording's meta, together with the language that
        // was passed to summarize.
        JSONObject stored = json("get", id).getJSONObject("meta").getJSONObject("summary");
        assertEquals("[\"Who tests it?\"]", stored.getJSONArray("open_questions").toString());
        assertEquals("en", stored.getString("lang"));
    }

    @Test public void aiCheckListsTheModelsOrTellsTheRefusal() throws Exception {
        // The base is given here with a trailing slash, and the expected OK message shows that the
        // models list is still reached.
        settings("aiKey", AI_KEY, "aiBase", server.aiBase() + "/");
        call("aiCheck");
        assertEquals("OK: the key works. Models: stand-in-chat, stand-in-mini", msg("aicheck"));
        // event returns the first match, so without clearing, the second msg would return the old
        // OK message.
        events.clear();
        settings("aiKey", "nope");
        call("aiCheck");
        assertTrue(msg("aicheck"), msg("aicheck").startsWith("Problem: HTTP 401 "));
    }

    @Test public void insightsArriveDuringAMeetingAndAreKept() throws Exception {
        settings("apiKey", KEY, "aiKey", AI_KEY, "aiBase", server.aiBase(), "insights", true, "insightFreq", "high");
        // Half a second of tone and then 0.6 s of silence, repeated, so the server returns
        // separate utterances.
        microphone(500, 600);
        String id = begin("{\"kind\":\"meet\"}");
        until("four utterances", () -> laneText("a").contains("Utterance 4"));
        // The Robolectric clock is moved on thirty seconds, so the timed insight comes due without
        // a real wait.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(30));
        assertEquals("Utterance", msg("insight"));
        assertEquals("Definer", json("state").getJSONArray("insights").getJSONObject(0).getString("agent"));
        call("stop");
        assertEquals(id, msg("stopped"));
        assertEquals("Utterance", json("get", id).getJSONObject("meta").getJSONArray("insights").getJSONObject(0).getString("title"));
    }

    @Test public void aiTranslatesLongTranscriptsInBatchesOfForty() throws Exception {
        settings("aiKey", AI_KEY, "aiBase", server.aiBase());
        JSONArray rows = new JSONArray();
        // There are 45 rows, five more than one batch of forty holds, so two requests are needed.
        // Even rows are German and odd rows are Lithuanian.
        for (int i = 0; i < 45; i++) rows.put(new JSONObject().put("text", "line " + i).put("lang", i % 2 == 0 ? "de" : "lt"));
        call("translateTexts2", "r1", rows.toString(), "auto", "ai");
        JSONObject r = new JSONObject(msg("trdone"));
        assertEquals("ai", r.getString("engine"));
        assertEquals(45, r.getJSONArray("texts").length());
        // Under auto, row 0 (de) goes to Lithuanian and row 41 (lt) goes to German. Row 44 is
        // even, so it is German and its target is lt.
        assertEquals("[Lithuanian] line 0", r.getJSONArray("texts").getString(0));
        assertEquals("[German] line 41", r.getJSONArray("texts").getString(41));
        assertEquals("lt", r.getJSONArray("langs").getString(44));
        // The progress step sent after the first batch of forty must have arrived.
        event("trstep", m -> m.equals("AI translating… 40 / 45"));
    }
}
