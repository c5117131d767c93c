/*
 * Tests transcription through the streaming service against the local test server: the key check,
 * a live meeting transcribed and saved, live two-way translation spoken aloud, and later mode,
 * which records AAC audio and transcribes it afterwards. begin starts each session and also starts
 * RecService by hand. A session ends through the bridge's stop or through the service's STOP
 * intent, and the saved recording is then read back with get.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SonioxTest extends AppTest {

    @Test public void checkKeyTellsAWorkingKeyFromARefusedOrMissingOne() throws Exception {
        settings("apiKey", KEY);
        call("checkKey");
        // The message gives the key's length and only its first few characters.
        assertTrue(msg("keycheck"), msg("keycheck").startsWith("OK: the key works (22 characters, starts with sx-test-k…)"));
        events.clear();
        settings("apiKey", "wrong");
        call("checkKey");
        assertTrue(msg("keycheck"), msg("keycheck").startsWith("Soniox refused the key: HTTP 401"));
        events.clear();
        settings("apiKey", "");
        call("checkKey");
        assertEquals("No key saved. Paste it, then tap outside the box.", msg("keycheck"));
    }

    @Test public void meetingIsTranscribedLiveAndSaved() throws Exception {
        // Without a key, start returns an error text instead of the empty string that begin
        // expects.
        assertTrue(str("start", "{\"kind\":\"meet\"}").startsWith("Add your Soniox API key"));
        settings("apiKey", KEY);
        microphone(800, 700);
        String id = begin("{\"kind\":\"meet\",\"title\":\"Weekly\"}");
        // Each burst of tone becomes an utterance, and two are enough to check the speaker and the
        // timings.
        until("two utterances", () -> laneText("a").contains("Utterance 2"));
        JSONObject first = json("tokens", "a", 0).getJSONArray("finals").getJSONObject(0);
        assertEquals("1", first.getString("speaker"));
        assertTrue(first.getLong("end_ms") > first.getLong("start_ms"));
        // A note and a speaker name added during the meeting end up in the saved meta.
        call("addNote", "budget agreed");
        call("setLiveSpeakers", "{\"1\":\"Ana\"}");
        call("stop");
        assertEquals(id, msg("stopped"));
        JSONObject saved = json("get", id);
        assertEquals("Weekly", saved.getJSONObject("meta").getString("title"));
        assertEquals("Ana", saved.getJSONObject("meta").getJSONObject("speakers").getString("1"));
        assertEquals("budget agreed", saved.getJSONObject("meta").getJSONArray("notes").getJSONObject(0).getString("text"));
        assertTrue(saved.getJSONArray("a").toString().contains("Utterance 2"));
        assertTrue(str("list").contains(id));
    }

    @Test public void liveTranslationSpeaksTheOthersInMyLanguageAndSavesTheReplyLane() throws Exception {
        settings("apiKey", KEY, "speakWhat", "all", "dirMode", "custom", "toLang", "is");
        // Icelandic as a custom target is refused outside Free mode, and going back to preset
        // directions lets the session start.
        assertEquals("Icelandic works only in Free mode. Switch to Free, or choose another language.", str("start", "{\"kind\":\"live\"}"));
        settings("dirMode", "preset");
        ShadowTextToSpeech.addLanguageAvailability(new Locale("lt", "LT"));
        microphone(800, 700);
        String id = begin("{\"kind\":\"live\"}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech engine only speaks once its listener has been fired with SUCCESS.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        until("a spoken translation", () -> String.valueOf(Shadows.shadowOf(tts).getSpokenTextList()).contains("[lt] Utterance 2"));
        assertTrue(json("tokens", "b", 0).getInt("total") > 0);
        call("repeatLast");
        // repeatLast speaks a text again, so the spoken list then holds a duplicate.
        until("a repeat", () -> {
            java.util.List<String> said = Shadows.shadowOf(tts).getSpokenTextList();
            return new java.util.HashSet<>(said).size() < said.size();
        });
        call("stop");
        assertEquals(id, msg("stopped"));
        JSONObject saved = json("get", id);
        // Lane a holds the other side's speech with source en. The reply lane b holds lt speech
        // translated into en.
        assertTrue(saved.getJSONArray("a").toString().contains("\"source_language\":\"en\""));
        JSONArray b = saved.getJSONArray("b");
        assertTrue(b.toString(), b.toString().contains("\"language\":\"en\",\"source_language\":\"lt\""));
    }

    @Test public void laterMeetingIsRecordedToAudioThenTranscribed() throws Exception {
        settings("apiKey", KEY);
        aacEncoder();
        microphone(800, 700);
        String id = begin("{\"kind\":\"meet\",\"mode\":\"later\"}");
        // The service runs in the foreground, and its notification's first action is Stop.
        assertTrue(Shadows.shadowOf(service.get()).isLastForegroundNotificationAttached());
        assertEquals("Stop", Shadows.shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
        // Waiting until the file passes 2000 bytes ensures that encoded frames were written before
        // stopping.
        until("audio", () -> Store.audioFile(act, id).length() > 2000);
        // The notification's Stop action reaches the service as its STOP intent.
        service.withIntent(new android.content.Intent(act, RecService.class).setAction(RecService.ACTION_STOP)).startCommand(0, 2);
        assertEquals(id, msg("stopped"));
        JSONObject meta = json("get", id).getJSONObject("meta");
        assertTrue(meta.getBoolean("hasAudio"));
        assertTrue(meta.getLong("durationMs") > 0);
        // transcribed stays false until transcribe is called.
        org.junit.Assert.assertFalse(meta.getBoolean("transcribed"));
        call("transcribe", id, "de");
        assertEquals(id, event("txdone").getString("id"));
        JSONObject done = json("get", id);
        assertTrue(done.getJSONObject("meta").getBoolean("transcribed"));
        assertTrue(done.getJSONArray("a").toString().contains("[de] Utterance 1"));
        // A text note has no audio, so transcribe reports txerror.
        call("transcribe", str("createNote", "n", "text"), "");
        assertEquals("No audio saved for this recording", msg("txerror"));
    }
}
