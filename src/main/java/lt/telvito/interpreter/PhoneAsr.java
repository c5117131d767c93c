/*
 * Runs the phone's speech recognizer in an endless listen-and-restart loop and turns what it hears
 * into language-tagged, translated sentences reported through Out. start() posts to the main
 * looper, builds a recognizer in recreate() and calls listen(). listen() builds the recognition
 * intent from the current mode: a manual side, several languages at once, or the single language
 * auto mode expects next. In pipe mode it also opens a pipe, and a writer thread drains the audio
 * that feed() queues into it. Listener callbacks show partials, which get throttled translations,
 * and pass final text to onFinalText(). That method checks the language with ML Kit language
 * identification, then translateChecked() picks the next expected language and translates through
 * the AI translator or ML Kit. Errors become delayed restarts, a drop back to the own microphone,
 * or per-language fallback levels kept in shared preferences per device build.
 */
package lt.telvito.interpreter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Function;

/**
 * Speech recognition on the phone's own recognizer, optionally fed audio through a pipe
 * instead of its own microphone. The recognized text is checked with language
 * identification and translated, with an optional AI translator in front of ML Kit.
 */
final class PhoneAsr {

    /**
     * Receiver of everything the loop produces; speechStartMs and speechEndMs come from nowMs(),
     * not from SystemClock.
     */
    interface Out {
        void onPartial(String text, String lang, long speechStartMs);

        /** Translation of a partial result that is already on screen. */
        default void onPartialTranslation(String text, String targetLang, String origLang) {
        }

        /**
         * translated and targetLang are both null whenever no translation is shown, including when
         * the translation came back identical to the text.
         */
        void onFinal(String text, String lang, long speechStartMs, long speechEndMs, String translated,
                     String targetLang);

        /**
         * tone is "ok" for listening status and "warn" for the network retry message sent from
         * this class.
         */
        void onStatus(String text, String tone);

        void onToast(String msg);

        /** Shared-audio isn't supported on this device; we dropped back to own-mic. */
        void onPipeUnsupported();

        /**
         * Clock for segment timestamps; session age and the partial-translation throttle use
         * SystemClock.elapsedRealtime() instead.
         */
        long nowMs();
    }

    /**
     * Called on its own "gi-ai-tr" thread once per final sentence; an exception, null, blank or
     * unchanged result falls back to ML Kit.
     */
    interface AiTranslator {
        String translate(String text, String fromLang, String toLang) throws Exception;
    }

    /**
     * Replaced only by recreate() and set to null by stop(); null means no recognition service
     * could be created.
     */
    private SpeechRecognizer sr;
    private boolean srDefault;            // the current recognizer is the phone's default one
    private boolean useDefaultRecognizer; // fell back to the phone's own recognizer
    private volatile boolean usePipe;     // flip to own-mic if the system refuses pipes
    /**
     * Counts dead pipe sessions that ended in client, audio or cannot-check-support errors; the
     * third switches to the own microphone, and any result resets it.
     */
    private int fastFails;
    /**
     * Drives the retry delay of 300 ms per consecutive error, capped at 5 s; reset by final and
     * segment results.
     */
    private int errorsInRow;
    /**
     * Generation counter; only the newest scheduled restart() may run.
     */
    private int gen;
    /**
     * elapsedRealtime() when startListening was called; onError uses it to treat sessions under 2
     * s with no activity as dead.
     */
    private long sessionStart;
    /**
     * Set by any sign of life in the current session and reset by listen(); a dead session is one
     * where this stays false.
     */
    private boolean gotAnything;
    private volatile String manual;       // null = auto
    /**
     * Language the current session was started with; also the language that error handling steps
     * down.
     */
    private String curLang;
    /**
     * Language reported by on-recognizer detection this session; cleared in listen() so it never
     * carries into the next session.
     */
    private String curDetected;
    private boolean sawDetection;   // language detection arrived this session
    private boolean noDetect;       // recognizer refuses language detection on this phone
    private boolean detecting;      // language detection was requested this session
    private int sessionErrors;      // errors since the recognizer last did something
    private int resultsWithoutDetection;
    /**
     * -1 means no speech start is known for the current segment yet.
     */
    private long segStart = -1;
    private boolean warnedNoDetect;
    /**
     * elapsedRealtime() of the last partial sent for translation.
     */
    private long lastPartialTr;
    private LanguageIdentifier langId;
    /**
     * Holds up to 80 audio chunks between feed() and the writer thread; when it is full, feed()
     * discards the oldest chunk.
     */
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(80);
    /**
     * Write end of the current pipe. It is volatile because the writer thread reads it for every
     * chunk and sets it to null after a write fails.
     */
    private volatile OutputStream pipeOut;
    /** Read end of the current pipe, open until the pipe is closed: the recognizer reads it later. */
    private ParcelFileDescriptor pipeIn;
    private Thread writer;
    /**
     * Set and cleared on the main looper; callbacks and pending restarts that run after stop() see
     * false and do nothing.
     */
    private volatile boolean running;
    private final String myLang;
    private final Out out;
    /**
     * Per-device preferences holding the detection refusal flag and the language fallback levels,
     * both keyed by the build.
     */
    private final SharedPreferences dev;

    private final ArrayList<String> allowed = new ArrayList<>(); // every language we will translate
    private final ArrayList<String> detect = new ArrayList<>();  // languages offered to detection, at most four
    private volatile String primary;      // language expected next in auto mode
    private volatile String lastOther;    // last non-device language heard
    /**
     * With turns on, auto mode expects the device language and the other language to alternate
     * sentence by sentence.
     */
    private volatile boolean turns = true;

    // Per-language fallback after the recognizer refuses a language: 1 drops the extra
    // languages, 2 uses the phone's default recognizer, 3 gives up. Persisted per build.
    private final HashMap<String, Integer> level = new HashMap<>();

    /**
     * Application context, so the recognizer and preferences do not hold on to the caller's
     * context.
     */
    private final Context ctx;

    /**
     * Stored in a volatile field and read once per final sentence, so a change applies from the
     * next sentence on.
     */
    void setAiTranslator(AiTranslator t) {
        ai = t;
    }

    /**
     * Maps a source language to the language it should be translated into; null, empty or the same
     * language means no translation.
     */
    private final Function<String, String> targetFor;
    /**
     * Enables listening for several languages in one session; see multiPrimary().
     */
    private volatile boolean multi = true;

    void setMulti(boolean on) {
        multi = on;
    }

    /**
     * The language to declare when several are listened for at once: English first, then
     * the device language, then the rest, taking the first one without a fallback level.
     */
    private String multiPrimary() {
        // Example: detect [lt, en, de] with myLang lt gives the order [en, lt, de]; if en is at
        // level 1, lt is declared. Returns null (single-language turns) when multi is off, a side
        // is fixed, only one language is set, or on-device mode is on.
        if (!multi || manual != null || detect.size() < 2 || offline) return null;
        ArrayList<String> ord = new ArrayList<>();
        if (detect.contains("en")) ord.add("en");
        if (!ord.contains(myLang)) ord.add(myLang);
        for (String c : detect) if (!ord.contains(c)) ord.add(c);
        for (String c : ord) if (level(c) == 0) return c;
        return null;
    }

    boolean isMulti() {
        return manual == null && multiPrimary() != null;
    }

    private final HashSet<String> warned = new HashSet<>();

    /** Toast a problem once; repeats only go to the log. */
    private void toastOnce(String key, String msg) {
        // HashSet.add returns false for a key it already holds, so each key toasts only once for
        // the life of this object.
        if (warned.add(key)) out.onToast(msg);
        else Engine.log("note: " + msg);
    }

    /**
     * Recognizer calls, restarts and AI translation results all go through this main-looper
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            // Readiness proves the recognizer is alive, so the error count behind the six-error
            // switch starts over.
            if (!gotAnything && sessionErrors > 0) Engine.log("recognizer ready (" + curLang + ")");
            gotAnything = true;
            sessionErrors = 0;
        }

        @Override
        public void onLanguageDetection(Bundle results) {
            // Language detection callbacks exist only from API 34; detections outside the allowed
            // list are ignored, so curDetected keeps its last accepted value.
            if (results == null || Build.VERSION.SDK_INT < 34) return;
            String code = Langs.code(results.getString(SpeechRecognizer.DETECTED_LANGUAGE));
            if (code != null && allowed.contains(code)) {
                curDetected = code;
                sawDetection = true;
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            gotAnything = true;
            // Marks the start of the segment reported with partials and the final result.
            segStart = out.nowMs();
        }

        @Override
        public void onPartialResults(Bundle b) {
            gotAnything = true;
            String s = first(b);
            if (s == null || s.isEmpty()) return;
            // When no beginning-of-speech event arrived, the first partial's time stands in as the
            // segment start.
            if (segStart < 0) segStart = out.nowMs();
            // A fixed side wins, then the recognizer's detected language, then the language the
            // session was started with.
            String lang = manual != null ? manual
                : curDetected != null ? curDetected : curLang;
            out.onPartial(s, lang, segStart);
            // The partial is shown first; its translation follows asynchronously and may be
            // skipped by the throttle.
            partialTranslate(s, lang);
        }

        @Override
        public void onResults(Bundle b) {
            gotAnything = true;
            // A final result is a successful session, so every error and fast-fail counter starts
            // over.
            sessionErrors = 0;
            errorsInRow = 0;
            fastFails = 0;
            String s = first(b);
            if (s != null && !s.trim().isEmpty()) onFinalText(s.trim());
            segStart = -1;
            // A non-segmented session ends with its results, so a new one is started 50 ms later.
            restart(50);
        }

        @Override
        public void onSegmentResults(Bundle results) {
            // In a segmented session the recognizer keeps listening after each segment, so no
            // restart is scheduled here.
            gotAnything = true;
            errorsInRow = 0;
            fastFails = 0;
            String s = first(results);
            if (s != null && !s.trim().isEmpty()) onFinalText(s.trim());
            segStart = -1;
        }

        @Override
        public void onEndOfSegmentedSession() {
            // A segmented (pipe) session ended as a whole, so listening resumes.
            if (running) restart(50);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // Errors caused by stop() cancelling the recognizer are ignored.
            if (!running) return;
            // No match and speech timeout are the recognizer coming up empty rather than failing.
            boolean empty = error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
            if (!empty) {
                sessionErrors++;
                Engine.log("recognizer error: " + errName(error) + " (" + curLang
                    + (manual == null && !noDetect ? ", auto-detect" : "") + ")");
                // In a session that asked for detection, a real error other than a network or
                // server one is taken as the recognizer refusing detection; listen() then stops
                // asking for it on this build.
                if (detecting && !noDetect && error != SpeechRecognizer.ERROR_NETWORK
                    && error != SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                    && error != SpeechRecognizer.ERROR_SERVER
                    && error != SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
                    // Remembered per device build, so auto falls back to taking turns from now on.
                    noDetect = true;
                    dev.edit().putBoolean("noDetect_" + Build.FINGERPRINT, true).apply();
                    Engine.log("recognizer refuses language detection: auto works by taking turns instead");
                }
                // Six failures in a row with Google's recognizer: give up on it for this session.
                if (sessionErrors == 6 && preferGoogle && !useDefaultRecognizer && !offline) {
                    useDefaultRecognizer = true;
                    Engine.log("switching to the phone's default recognizer");
                    Engine.log("using the phone's own speech recognizer");
                    // Posted so the recognizer is destroyed outside its own callback; the new one
                    // is built as the phone default.
                    main.post(() -> { recreate(); restart(300); });
                    return;
                }
            }
            // Clears any partial line still on screen.
            out.onPartial("", curLang, 0);
            // Empty sessions restart at once and do not add to the backoff.
            if (empty) {
                restart(50);
                return;
            }
            // A session this short never heard us either, whatever the error says.
            boolean dead = SystemClock.elapsedRealtime() - sessionStart < 2000
                && !gotAnything;
            // ++fastFails only runs when the session is dead with one of these errors, so other
            // errors neither count nor reset it. No restart is scheduled on this path.
            if (usePipe && dead
                && (error == SpeechRecognizer.ERROR_CLIENT
                || error == SpeechRecognizer.ERROR_AUDIO
                || (Build.VERSION.SDK_INT >= 31
                && error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT))
                && ++fastFails >= 3) {
                usePipe = false;
                closePipe();
                out.onPipeUnsupported();
                return;
            }
            // Retried every 5 s while the permission is missing, with the toast shown only once.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                toastOnce("perm", "Speech recognition has no microphone permission. "
                    + "Allow the microphone for the Google app.");
                restart(5000);
                return;
            }
            // The language is not supported or unavailable: step it down one fallback level and
            // try again, until there is nothing left to try.
            if (Build.VERSION.SDK_INT >= 31 && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
                String want = curLang;
                String name = Langs.locale(want).getDisplayLanguage(Locale.ENGLISH);
                // On-device mode does not step through levels; it keeps retrying every 4 s.
                if (offline) {
                    toastOnce("lang" + want + "off",
                        "Phone speech recognition can't do " + name
                            + " offline. Download the offline speech pack in Settings \u2192 Offline.");
                    restart(4000);
                    return;
                }
                // Example: level 0 becomes 1 (no extra languages) and 1 becomes 2 (default
                // recognizer); both are persisted. From 2 the level becomes 3 in memory only, and
                // the language is no longer usable.
                int lvl = level(want);
                level.put(want, lvl + 1);
                if (lvl + 1 <= 2) {
                    dev.edit().putInt("asrLvl_" + want + "_" + Build.FINGERPRINT.hashCode(), lvl + 1)
                        .apply();
                    Engine.log(name + " refused: trying "
                        + (lvl + 1 == 1 ? "without the extra languages" : "the phone's default recognizer"));
                    restart(80);
                    return;
                }
                Engine.log(name + " can't be recognised by this phone now");
                // In auto mode listen() skips the unusable language and picks the first usable one
                // in detect.
                if (manual == null) {
                    toastOnce("lang" + want, "This phone can't recognise " + name
                        + " speech in Free mode right now, so Auto listens for the other language. "
                        + "Fix: Google app \u2192 Settings \u2192 Voice \u2192 Languages (add "
                        + name + "), or use Best mode.");
                    restart(80);
                } else {
                    toastOnce("lang" + want, "This phone can't recognise " + name
                        + " speech in Free mode right now. Fix: Google app \u2192 Settings \u2192 Voice \u2192"
                        + " Languages (add " + name + "), or use Best mode.");
                    // A fixed side has nothing else to switch to, so its level starts over from 0
                    // and the chain is retried after 4 s.
                    level.put(want, 0);
                    restart(4000);
                }
                return;
            }
            // Another caller has the recognizer. Wait it out rather than spin.
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                restart(400);
                return;
            }
            // Only the errors that reach this point add to the backoff; busy, permission, language
            // and empty errors do not.
            errorsInRow++;
            if (error == SpeechRecognizer.ERROR_NETWORK
                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_SERVER) {
                out.onStatus("No internet for phone recognition, retrying…", "warn");
            }
            // Example: the third such error in a row waits 900 ms, and from the seventeenth on the
            // wait stays at 5000 ms.
            restart(Math.min(5000, 300L * errorsInRow));
        }
    };

    /**
     * side picks a fixed language when it is one of the allowed languages, else auto mode. The
     * pipe is used only if forced and on API 33+.
     */
    PhoneAsr(Context ctx, String myLang, List<String> langs, String side, boolean preferGoogle,
             boolean forcePipe, Function<String, String> targetFor, Out out) {
        this.ctx = ctx.getApplicationContext();
        this.out = out;
        this.myLang = myLang;

        // Every language that may be translated: the device language and the others.
        this.allowed.add(myLang);
        for (String l : langs) if (!this.allowed.contains(l)) this.allowed.add(l);

        // The languages offered to detection: the device language first, at most four.
        this.detect.add(myLang);
        // Example: myLang lt with langs [en, de, fr, es] gives detect [lt, en, de, fr], while
        // allowed has all five.
        for (String l : langs) if (!this.detect.contains(l) && this.detect.size() < 4) this.detect.add(l);
        this.targetFor = targetFor;
        this.preferGoogle = preferGoogle;
        this.usePipe = forcePipe && Build.VERSION.SDK_INT >= 33;
        this.manual = allowed.contains(side) ? side : null;
        this.primary = myLang;
        // The first other language is what auto mode switches to after the device language until
        // another one is heard.
        this.lastOther = langs.isEmpty() ? myLang : langs.get(0);
        this.dev = this.ctx.getSharedPreferences("gi_dev", Context.MODE_PRIVATE);
        // A refusal of language detection recorded on this build is remembered across runs.
        this.noDetect = dev.getBoolean("noDetect_" + Build.FINGERPRINT, false);
    }

    private final boolean preferGoogle;

    /**
     * Volatile because setOffline() may be called from any thread and the recognizer is only
     * rebuilt on the main looper.
     */
    private volatile boolean offline;

    /**
     * Readable names for the recognizer's error codes, used only in the log; unlisted codes print
     * as "error N".
     */
    static String errName(int e) {
        switch (e) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network timeout";
            case SpeechRecognizer.ERROR_NETWORK:
                return "network";
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio";
            case SpeechRecognizer.ERROR_SERVER:
                return "server";
            case SpeechRecognizer.ERROR_CLIENT:
                return "client";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "speech timeout";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "recognizer busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "no permission";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "too many requests";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "server disconnected";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "language not supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "language unavailable";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                return "cannot check support";
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                return "cannot listen to download events";
            default:
                return "error " + e;
        }
    }

    /**
     * Loaded lazily from preferences keyed by language and build fingerprint hash, then cached.
     * In-memory changes such as level 3 or a manual reset to 0 override the stored value for this
     * object.
     */
    private int level(String c) {
        Integer v = level.get(c);
        if (v == null) {
            v = dev.getInt("asrLvl_" + c + "_" + Build.FINGERPRINT.hashCode(), 0);
            level.put(c, v);
        }
        return v;
    }

    /** A language is given up on once it is past the last fallback level. */
    private boolean usable(String c) {
        // Levels 0 to 2 are still tried; 3 means the language is given up on.
        return level(c) < 3;
    }

    /** In turns, auto expects the other side after each sentence; otherwise it keeps to the last other language. */
    void setTurns(boolean on) {
        turns = on;
        // Leaving turns makes auto wait for the last other language straight away.
        if (!on) primary = lastOther;
    }

    /** What the microphone is open under right now. */
    String listening() {
        // A fixed side wins, then the current session's language, then the language expected
        // before any session has started.
        return manual != null ? manual : (curLang != null ? curLang : primary);
    }

    boolean isAuto() {
        return manual == null;
    }

    boolean usesPipe() {
        return usePipe;
    }

    void setOffline(boolean on) {
        // Unchanged values return early so the recognizer is not rebuilt for nothing.
        if (offline == on) return;
        offline = on;
        if (running) {
            // The recognizer is rebuilt so on-device recognition is chosen or dropped.
            main.post(() -> {
                recreate();
                restart(100);
            });
        }
    }

    void start() {
        main.post(() -> {
            running = true;
            // The identifier must exist before any final or partial result arrives, so it is
            // created before listening starts.
            langId = LanguageIdentification.getClient();
            recreate();
            if (sr == null) {
                out.onToast("This phone has no speech recognition service. Install or update the Google app.");
                // Returns without listening or starting the writer thread.
                return;
            }
            // The writer thread starts before the first session opens a pipe; it waits on the
            // queue until then.
            if (usePipe) startWriter();
            listen();
        });
    }

    void stop() {
        main.post(() -> {
            // Cleared first so that errors from cancel() and pending restarts do nothing.
            running = false;
            closePipe();
            try {
                if (sr != null) {
                    sr.cancel();
                    sr.destroy();
                }
            } catch (Exception ignored) {
            }
            sr = null;
            // Translators are closed and forgotten; a later start() recreates them on demand.
            for (Translator t : tr.values()) {
                try {
                    t.close();
                } catch (Exception ignored) {
                }
            }
            tr.clear();
            try {
                if (langId != null) langId.close();
            } catch (Exception ignored) {
            }
            // Interrupting breaks the writer out of queue.take(), which would otherwise block with
            // running already false.
            if (writer != null) writer.interrupt();
        });
    }

    /** Creates the translators for the given pairs (source, target, source, target, ...) ahead of time. */
    void prepare(List<String> pairs) {
        main.post(() -> {
            // Pairs are read two at a time; a trailing odd entry is ignored, so five entries make
            // two pairs.
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                translator(pairs.get(i), pairs.get(i + 1));
            }
        });
    }

    /**
     * Tries an on-device recognizer when offline, then the Google service unless the default is
     * wanted, then the system default. Every failure falls through to the next choice.
     */
    private void recreate() {
        try {
            if (sr != null) {
                sr.cancel();
                sr.destroy();
            }
        } catch (Exception ignored) {
        }
        sr = null;
        if (offline && Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
            try {
                sr = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
            } catch (Exception ignored) {
            }
        }
        // Recorded even when an on-device recognizer was created; listen() compares it with what
        // the current language needs.
        srDefault = useDefaultRecognizer || !preferGoogle
            || level(curLang == null ? primary : curLang) >= 2;
        if (sr == null && !srDefault) {
            ComponentName google = findGoogleRecognizer();
            if (google != null) {
                try {
                    sr = SpeechRecognizer.createSpeechRecognizer(ctx, google);
                } catch (Exception ignored) {
                }
            }
        }
        if (sr == null && SpeechRecognizer.isRecognitionAvailable(ctx)) {
            sr = SpeechRecognizer.createSpeechRecognizer(ctx);
        }
        // Without the listener, no callbacks from the new recognizer would reach the loop.
        if (sr != null) sr.setRecognitionListener(listener);
        Engine.log("phone recognizer: "
            + (offline ? "on-device" : !useDefaultRecognizer && preferGoogle ? "Google" : "phone default")
            + (usePipe ? ", shared audio" : ", own microphone"));
    }

    /** The Google app's recognition service, or else any other Google one. */
    private ComponentName findGoogleRecognizer() {
        // An exact package match returns at once; otherwise the first service from a com.google.
        // package is kept. Any failure returns null and recreate() falls back to the default.
        try {
            List<ResolveInfo> services = ctx.getPackageManager()
                .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
            ComponentName fallback = null;
            for (ResolveInfo info : services) {
                if (info.serviceInfo == null) continue;
                String pkg = info.serviceInfo.packageName;
                ComponentName name = new ComponentName(pkg, info.serviceInfo.name);
                if ("com.google.android.googlequicksearchbox".equals(pkg)) return name;
                if (fallback == null && pkg.startsWith("com.google.")) fallback = name;
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    /** Audio for the pipe; when the queue is full the oldest chunk is dropped. */
    void feed(byte[] pcm, int len) {
        // Audio is dropped unless a pipe is open, for example between closePipe() and the next
        // session's pipe.
        if (!usePipe || !running || pipeOut == null) return;
        // Copies the first len bytes so the queued chunk does not depend on the caller's buffer
        // afterwards.
        byte[] copy = new byte[len];
        System.arraycopy(pcm, 0, copy, 0, len);
        // When the queue is full, the oldest chunk is removed and the offer is retried, keeping
        // the most recent audio.
        if (!queue.offer(copy)) {
            queue.poll();
            queue.offer(copy);
        }
    }

    private void startWriter() {
        // pipeOut is read for every chunk, so a pipe opened by a later session is picked up. After
        // a failed write, chunks are discarded until listen() opens a new pipe.
        writer = new Thread(() -> {
            while (running) {
                try {
                    byte[] chunk = queue.take();
                    OutputStream o = pipeOut;
                    if (o != null) {
                        try {
                            o.write(chunk);
                        } catch (IOException e) {
                            // Only the failed pipe is dropped, not one a new session opened meanwhile.
                            if (pipeOut == o) pipeOut = null;
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "gi-asr-pipe");
        writer.start();
    }

    private void closePipe() {
        // Cleared before closing so feed() and the writer stop using the old stream at once.
        OutputStream o = pipeOut;
        pipeOut = null;
        if (o != null) {
            try {
                o.close();
            } catch (IOException ignored) {
            }
        }
        if (pipeIn != null) {
            try {
                pipeIn.close();
            } catch (IOException ignored) {
            }
            pipeIn = null;
        }
        // Stale audio is dropped so it never reaches the next session's pipe.
        queue.clear();
    }

    private void listen() {
        if (!running || sr == null) return;
        String multiLang = multiPrimary();
        // A fixed side first, then the multi-language primary, then the language auto mode
        // expects.
        String lang = manual != null ? manual : multiLang != null ? multiLang : primary;
        // When the expected language has been given up on, the first usable language in detect is
        // used and becomes the expected one. If none is usable, lang stays as it was.
        if (manual == null && !usable(lang)) {
            for (String c : detect) {
                if (usable(c)) {
                    lang = c;
                    break;
                }
            }
            primary = lang;
        }
        curLang = lang;
        int lvl = level(lang);
        // A language at level 2 needs the default recognizer, so the recognizer is rebuilt when it
        // does not match. On-device mode keeps its recognizer.
        boolean wantDefault = useDefaultRecognizer || !preferGoogle || lvl >= 2;
        if (!offline && wantDefault != srDefault) recreate();
        if (sr == null) return;

        // Per-session state starts empty so nothing from the last session leaks into this one.
        curDetected = null;
        gotAnything = false;
        segStart = -1;
        detecting = false;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Langs.tag(lang));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Langs.tag(lang));
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Silence limits: the input counts as complete after 700 ms of silence and as possibly
        // complete after 500 ms.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 500L);
        if (offline) intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        if (Build.VERSION.SDK_INT >= 33) intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
        // Extra languages are offered only in auto mode, online, and while the language is still
        // at level 0, which is what stepping to level 1 removes.
        if (manual == null && detect.size() > 1 && !offline && lvl == 0) {
            ArrayList<String> extra = new ArrayList<>();
            for (String c : detect) if (!c.equals(lang)) extra.add(Langs.tag(c));
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", extra.toArray(new String[0]));
        }
        // Detection and switching are requested only on API 34+, in auto mode, with several
        // languages, at level 0, and while the build is not known to refuse detection.
        if (manual == null && !noDetect && Build.VERSION.SDK_INT >= 34 && detect.size() > 1 && lvl == 0) {
            detecting = true;
            ArrayList<String> tags = new ArrayList<>();
            for (String c : detect) tags.add(Langs.tag(c));
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, tags);
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, tags);
        }
        if (usePipe && Build.VERSION.SDK_INT >= 33) {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor readEnd = pipe[0];
                // Closes the previous pipe and empties the queue before the new write end is
                // published.
                closePipe();
                pipeIn = readEnd;
                pipeOut = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readEnd);
                // Mono audio at 16 kHz from the pipe.
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
                // A segmented session stays open across utterances and reports onSegmentResults,
                // with onEndOfSegmentedSession at the end.
                intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
            } catch (IOException e) {
                // If no pipe can be created, the own microphone is used from then on.
                usePipe = false;
            }
        }
        sessionStart = SystemClock.elapsedRealtime();
        try {
            sr.startListening(intent);
            String status = manual == null && multiLang != null ? "Listening \u00b7 auto, " + detectLabel()
                : manual == null ? "Listening \u00b7 auto, expecting " + lang.toUpperCase()
                : "Listening for " + lang.toUpperCase();
            out.onStatus(status + (offline ? " \u00b7 offline" : ""), "ok");
        } catch (Exception e) {
            // A failed start is retried in 500 ms; this retry is not tracked by the restart
            // generation.
            main.postDelayed(this::listen, 500);
        }
    }

    /** Restarts listening after a delay; a newer restart supersedes an older pending one. */
    private void restart(long delayMs) {
        // Example: restart(400) then restart(50) gives the generations 5 and 6, so only the second
        // one runs.
        final int my = ++gen;
        main.postDelayed(() -> {
            // Superseded or post-stop restarts are dropped.
            if (my != gen || !running) return;
            if (sr == null) return;
            try {
                // Cancels any session still running so listen() can start a new one.
                sr.cancel();
            } catch (Exception ignored) {
            }
            listen();
        }, delayMs);
    }

    void setSide(String side) {
        // An unknown side means auto mode.
        manual = allowed.contains(side) ? side : null;
        if (running) main.post(() -> restart(100));
    }

    /**
     * Returns the top hypothesis, or null when the bundle or the list is missing or empty.
     */
    private static String first(Bundle b) {
        if (b == null) return null;
        ArrayList<String> l = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return l != null && !l.isEmpty() ? l.get(0) : null;
    }

    private void onFinalText(String finalText) {
        // Captured before the asynchronous identification, because a restart may reset curDetected
        // and segStart first.
        String recognizer = curLang;
        String detected = curDetected;
        String speaking = manual != null ? manual
            : detected != null ? detected : recognizer;
        // Without a known speech start, the segment is assumed to have begun 1.5 s before the
        // result.
        long t0 = segStart >= 0 ? segStart : out.nowMs() - 1500;
        long t1 = out.nowMs();

        // Check the recognizer's language against language identification on the text.
        langId.identifyPossibleLanguages(finalText).addOnSuccessListener(ids -> {
            String best = null;
            float conf = 0;
            for (IdentifiedLanguage il : ids) {
                String c = Langs.code(il.getLanguageTag());
                // Keeps the most confident candidate among the allowed languages and ignores all
                // others.
                if (c != null && allowed.contains(c) && il.getConfidence() > conf) {
                    conf = il.getConfidence();
                    best = c;
                }
            }
            // The text only overrules the recognizer when it is fairly sure.
            final String lang = best != null && conf >= 0.60f ? best : speaking;
            Engine.log("heard " + lang.toUpperCase() + " (text says "
                + (best == null ? "?" : best.toUpperCase() + " " + Math.round(conf * 100) + "%")
                + ", recognizer " + (detected == null ? recognizer.toUpperCase() + " expected" : detected.toUpperCase() + " detected") + ")");
            translateChecked(finalText, lang, t0, t1, false);
        }).addOnFailureListener(e -> translateChecked(finalText, speaking, t0, t1, false));
    }

    /**
     * Runs of punctuation and whitespace become one space, then the text is trimmed and
     * lowercased, so "Hello, world!" matches "hello world". A null never matches.
     */
    private static boolean same(String a, String b) {
        if (a == null || b == null) return false;
        return a.replaceAll("[\\p{P}\\s]+", " ").trim().toLowerCase(Locale.ROOT)
            .equals(b.replaceAll("[\\p{P}\\s]+", " ").trim().toLowerCase(Locale.ROOT));
    }

    // ML Kit translators, created once per direction and reused.
    private final Map<String, Translator> tr = new HashMap<>();
    private volatile AiTranslator ai;

    /**
     * A client that cannot be created returns null and is not cached. A created one is cached
     * before its model download finishes, and a failed download toasts once per direction.
     */
    private Translator translator(String src, String dst) {
        String key = src + ">" + dst;
        Translator have = tr.get(key);
        if (have != null) return have;
        Translator made;
        try {
            made = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(src).setTargetLanguage(dst).build());
        } catch (Exception e) {
            return null;
        }
        tr.put(key, made);
        made.downloadModelIfNeeded(new DownloadConditions.Builder().build())
            .addOnFailureListener(e -> toastOnce("dl" + key,
                "The " + src.toUpperCase() + "\u2192" + dst.toUpperCase()
                    + " translator isn't downloaded yet. Connect to the internet once (Wi-Fi is best)."));
        return made;
    }

    private void partialTranslate(String text, String lang) {
        // Example: partials at 0, 200 and 400 ms translate at 0 and 400 ms only.
        long now = SystemClock.elapsedRealtime();
        if (now - lastPartialTr < 350) return;
        lastPartialTr = now;
        langId.identifyLanguage(text).addOnSuccessListener(tag -> {
            String guess = Langs.code(tag);
            // Only trust the identified language once the partial is long enough.
            String src = guess != null && !"und".equals(tag) && allowed.contains(guess) && text.length() > 12
                ? guess : lang;
            String dst = targetFor == null ? null : targetFor.apply(src);
            if (dst == null || dst.isEmpty() || dst.equals(src)) return;
            Translator t = translator(src, dst);
            if (t == null) return;
            t.translate(text).addOnSuccessListener(tr -> {
                // Translations that arrive after stop(), or that just repeat the partial, are not
                // shown.
                if (running && tr != null && !tr.isEmpty() && !same(tr, text))
                    out.onPartialTranslation(tr, dst, src);
            });
        });
    }

    /**
     * Example: detect [lt, en] shows as "LT + EN".
     */
    private String detectLabel() {
        StringBuilder sb = new StringBuilder();
        for (String c : detect) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(c.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Updates which language auto mode expects next, then translates the sentence, through
     * the AI translator when there is one and else ML Kit. {@code retried} is set when the
     * sentence is already being translated a second time from a corrected language.
     */
    private void translateChecked(String text, String lang, long t0, long t1, boolean retried) {
        // Any language other than the device language becomes the one turns switch back to.
        if (!lang.equals(myLang)) lastOther = lang;
        // Only the single-language turns mode moves the expected language; manual and
        // multi-language sessions keep theirs.
        if (manual == null && detect.size() > 1 && multiPrimary() == null) {
            // Example: with turns on and myLang lt, hearing lt expects the last other language
            // next, and hearing en expects lt. With turns off it always expects the last other
            // language.
            String next = !turns || lang.equals(myLang) ? lastOther : myLang;
            // An unusable next language would fail at once, so the one just heard stays expected.
            if (!usable(next)) next = lang;
            if (!next.equals(primary)) {
                primary = next;
                Engine.log("auto: heard " + lang.toUpperCase() + ", now expecting " + next.toUpperCase());
                // The running session is cut short so the next one opens under the new language.
                if (running) restart(30);
            }
        }
        String dst = targetFor == null ? null : targetFor.apply(lang);
        if (dst != null && !dst.isEmpty() && !dst.equals(lang)) {
            AiTranslator ai = this.ai;
            // The AI translator is skipped in on-device mode; it runs off the main thread and
            // hands its result back to the main looper.
            if (ai != null && !offline) {
                new Thread(() -> {
                    String res = null;
                    try {
                        res = ai.translate(text, lang, dst);
                    } catch (Exception ignored) {
                    }
                    final String got = res;
                    main.post(() -> {
                        if (got != null && !got.trim().isEmpty() && !same(got, text)) {
                            out.onFinal(text, lang, t0, t1, got.trim(), dst);
                        } else {
                            // An empty, failed or unchanged AI answer goes on to ML Kit.
                            offlineTranslate(text, lang, dst, t0, t1, retried);
                        }
                    });
                }, "gi-ai-tr").start();
                return;
            }
            offlineTranslate(text, lang, dst, t0, t1, retried);
            return;
        }
        // No target language means the sentence is reported untranslated.
        out.onFinal(text, lang, t0, t1, null, null);
    }

    private void offlineTranslate(String text, String src, String dst, long t0, long t1, boolean retried) {
        Translator t = translator(src, dst);
        // Without a translator the sentence is still reported, untranslated.
        if (t == null) {
            out.onFinal(text, src, t0, t1, null, null);
            return;
        }
        // The model is downloaded if needed first, so translating never runs before the model
        // exists.
        t.downloadModelIfNeeded(new DownloadConditions.Builder().build())
            .addOnSuccessListener(v -> t.translate(text).addOnSuccessListener(res -> {
                String next = targetFor == null ? null : targetFor.apply(dst);
                // An unchanged translation means the sentence was already in the target language.
                if (!retried && same(res, text) && next != null && !next.equals(dst)) {
                    Engine.log("sentence was really " + dst.toUpperCase() + ": translating into " + next.toUpperCase());
                    translateChecked(text, dst, t0, t1, true);
                } else {
                    boolean unchanged = same(res, text);
                    // An unchanged translation is reported as no translation.
                    out.onFinal(text, src, t0, t1, unchanged ? null : res, unchanged ? null : dst);
                }
            }).addOnFailureListener(e -> out.onFinal(text, src, t0, t1, null, null)))
            .addOnFailureListener(e -> {
                // A failed download still delivers the sentence, then asks once per direction for
                // a connection.
                out.onFinal(text, src, t0, t1, null, null);
                toastOnce("dl" + src + ">" + dst,
                    "The " + src.toUpperCase() + "\u2192" + dst.toUpperCase()
                        + " translator isn't downloaded yet. Connect to the internet once (Wi-Fi is best).");
            });
    }
}
