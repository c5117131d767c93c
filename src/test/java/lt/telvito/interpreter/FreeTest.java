/*
 * Tests free conversation and the fallback mode, both of which use the phone's own
 * SpeechRecognizer. launch registers a recognition service and a steady microphone. Each test then
 * starts a session and waits in listening until the recognizer holds an intent. After that it
 * feeds partials, results or errors through Robolectric's shadow and checks the lane tokens and
 * the state that the bridge returns.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.SpeechRecognizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class FreeTest extends AppTest {
    static final String EN = "Could you please tell me where the railway station is from here";

    /**
     * Builds a results bundle holding one candidate under RESULTS_RECOGNITION, the key that
     * recognition listeners read.
     */
    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    /** The Google app's recognition service is installed; waits for the recognizer to listen. */
    private ShadowSpeechRecognizer listening() {
        // Both the recognizer and its intent must exist. The intent only appears once listening
        // has started, so checking the instance alone would not be enough.
        until("the recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Override @org.junit.Before public void launch() throws Exception {
        super.launch();
        // A service that answers the RecognitionService intent action makes a recognizer visible
        // to package queries.
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox", "com.google.Recognizer");
        shadowOf(act.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(act.getPackageManager()).addIntentFilterForService(google, new IntentFilter("android.speech.RecognitionService"));
        // 800 ms of tone and then 700 ms of silence, repeated.
        microphone(800, 700);
    }

    @Test public void phoneRecognizerSentencesAreShownAndTranslatedHome() throws Exception {
        settings("speakWhat", "all");
        begin("{\"kind\":\"free\"}");
        ShadowSpeechRecognizer sr = listening();
        // The recognizer hears the microphone through the pipe that its intent hands it.
        ParcelFileDescriptor pipe = sr.getLastRecognizerIntent().getParcelableExtra(
                "android.speech.extra.AUDIO_SOURCE", ParcelFileDescriptor.class);
        // A successful read shows that the app is writing microphone audio into the pipe. The loop
        // retries until some bytes arrive.
        FileInputStream audio = new FileInputStream(pipe.getFileDescriptor());
        until("audio in the pipe", () -> {
            try { return audio.read(new byte[320]) > 0; } catch (IOException e) { throw new AssertionError(e); }
        });
        // A partial shows up in lane a before any final arrives.
        sr.triggerOnPartialResults(heard("Could you please"));
        until("the partial", () -> str("tokens", "a", 0).contains("Could you please"));
        sr.triggerOnResults(heard(EN));
        // The final produces three tokens: the original text, its translation and the end marker.
        until("the final", () -> str("tokens", "a", 0).contains("\"total\":3"));
        JSONArray fin = json("tokens", "a", 0).getJSONArray("finals");
        JSONObject orig = fin.getJSONObject(0), tr = fin.getJSONObject(1);
        // The original is stored with a leading space.
        assertEquals(" " + EN, orig.getString("text"));
        assertEquals("en", orig.getString("language"));
        assertEquals("translation", tr.getString("translation_status"));
        // With speakWhat set to all and lt as home, English speech is translated to lt.
        assertEquals("[lt] " + EN, tr.getString("text"));
        assertEquals("lt", tr.getString("language"));
        assertEquals("<end>", fin.getJSONObject(2).getString("text"));
        // Choosing a side fixes the listening language and switches automatic choice off.
        call("setSide", "en");
        until("listening in English", () -> json("state").optString("listen").equals("en"));
        org.junit.Assert.assertFalse(json("state").getBoolean("listenAuto"));
    }

    @Test public void autoKeepsAskingForLanguageDetectionAfterANetworkError() throws Exception {
        begin("{\"kind\":\"free\"}");
        ShadowSpeechRecognizer sr = listening();
        Intent first = sr.getLastRecognizerIntent();
        assertTrue(first.getBooleanExtra(DETECTION, false));
        sr.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // Advancing the main looper by a second lets the delayed restart after the network error
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A new intent object shows that listening restarted, and it must still ask for detection.
        until("listening again", () -> sr.getLastRecognizerIntent() != first);
        assertTrue(sr.getLastRecognizerIntent().getBooleanExtra(DETECTION, false));
    }

    static final String DETECTION = "android.speech.extra.ENABLE_LANGUAGE_DETECTION";

    @Test public void phoneRecognizerTakesOverWhenSonioxDrops() throws Exception {
        // The server refuses this key, so the streaming start fails and the session should fall
        // back to the phone recognizer.
        settings("apiKey", "refused-key");
        begin("{\"kind\":\"meet\",\"translateTo\":\"de\"}");
        assertEquals("Internet problem: switched to phone recognition. Recording continues.",
                event("toast", m -> m.startsWith("Internet")).getString("msg"));
        assertTrue(json("state").getBoolean("fallback"));
        listening().triggerOnResults(heard(EN));
        // Phone results are still translated into the meeting's translateTo language, de.
        until("the phone's final", () -> laneText("a").contains("[de] " + EN));
    }
}
