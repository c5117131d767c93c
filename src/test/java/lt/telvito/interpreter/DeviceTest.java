/*
 * Exercises the phone services that the page reaches through the bridge: the text-to-speech voice
 * check and voice test, the on-device recognition check, diagnostics, the audio route, the battery
 * and Bluetooth shortcuts, and the back button. The speech engine's init listener is fired by the
 * tests themselves, with SUCCESS through phoneVoiceReady or with ERROR through the NoEngine
 * shadow.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

public class DeviceTest extends AppTest {

    /**
     * Starts the most recently created TextToSpeech by calling its listener with SUCCESS, so it is
     * called right after the bridge call that needs the engine.
     */
    private static ShadowTextToSpeech phoneVoiceReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    @Test public void voicesAreCheckedForMyAndTheOtherLanguagesAndTestedOnThePhone() throws Exception {
        // Home stays lt from the defaults. Only the lt-LT and en-GB voices are made available, so
        // VI is expected to be missing.
        settings("otherLangs", arr("en", "vi"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("lt", "LT"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        call("checkVoices");
        phoneVoiceReady();
        assertEquals("LT ✓   EN ✓   VI ✗", msg("voices"));
        // The same result line is also returned directly by the voices call.
        assertEquals("LT ✓   EN ✓   VI ✗", call("voices"));
        call("testVoice", "en", "Good morning");
        ShadowTextToSpeech phone = phoneVoiceReady();
        until("the phone's voice", () -> "Good morning".equals(phone.getLastSpokenText()));
        // English is spoken with en-GB, the only English locale made available above.
        assertEquals(new Locale("en", "GB"), phone.getCurrentLanguage());
    }

    /** A phone with no speech engine: the engine reports its failure from within its constructor. */
    @Implements(TextToSpeech.class)
    public static class NoEngine extends ShadowTextToSpeech {
        @RealObject TextToSpeech real;
        /**
         * Calls the real object's stored listener with ERROR during engine start and also returns
         * ERROR, so the failure arrives before construction ends.
         */
        @Implementation protected int initTts() {
            ReflectionHelpers.<TextToSpeech.OnInitListener>getField(real, "mInitListener").onInit(TextToSpeech.ERROR);
            return TextToSpeech.ERROR;
        }
    }

    @Test @Config(shadows = NoEngine.class) public void voiceCheckSaysWhenThePhoneHasNoSpeechEngine() {
        call("checkVoices");
        assertEquals("No text-to-speech engine found", msg("voices"));
    }

    @Test public void offlinePacksSayWhenThePhoneHasNoOnDeviceRecognizer() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        call("offlinePacks", false);
        assertEquals("This phone has no on-device speech recognition that apps can use.", msg("packs"));
    }

    @Test public void diagnosticsAudioDevicesAndBack() throws Exception {
        settings("mic", "bt");
        String d = str("diagnostics");
        // The mic setting stored above, bt, shows up in the diagnostics line, and the engine log
        // follows after a blank line.
        assertTrue(d, d.startsWith("Glass Interpreter 1.0 · Android 35"));
        assertTrue(d, d.contains("mic: bt · mode: soniox · recognizer: google"));
        assertTrue(d, d.endsWith("\n\n" + Engine.logText()));
        // With no output device added, out is empty. After a Bluetooth A2DP output is added, the
        // name from Robolectric's builder is reported.
        assertEquals("{\"out\":\"\",\"mic\":false}", str("audioInfo"));
        shadowOf(act.getSystemService(AudioManager.class)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false);
        assertEquals("{\"out\":\"robolectric\",\"mic\":false}", str("audioInfo"));
        call("batteryOpt");
        // The battery screen may start on a later looper turn, so the test idles until it appears.
        until("the battery screen", () -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).getNextStartedActivity().getAction());
        // Once the app is exempt, a second call shows a toast instead of opening the screen.
        shadowOf(act.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(act.getPackageName(), true);
        call("batteryOpt");
        assertEquals("Background use is already allowed", msg("toast"));
        call("openBluetooth");
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        // Back is passed to the page. An answer of true means the page handled it and the app
        // stays in front. An answer of false moves the task to the back.
        act.onBackPressed();
        assertEquals("window.onBack?window.onBack():false", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(act).isTaskMovedToBack());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(act).isTaskMovedToBack());
    }
}
