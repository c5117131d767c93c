package lt.telvito.interpreter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording engine: it opens the microphone, sends audio to Soniox,
 * saves the conversation and speaks translations aloud. There are three modes:
 * meeting (record, transcribe live or later), live translation and free
 * translation (recognized by the phone's own recognizer).
 *
 * Events go to the window through the Sink interface.
 */
final class Engine implements Stt.Listener, Sess {

    /** Receives the engine's events. */
    interface Sink {
        /** A JSON object describing something that happened: started, a toast, an error, etc. */
        void event(JSONObject ev);
    }

    /** The current session. */
    static volatile Sess cur;
    /** The window that is listening to the current engine. */
    static volatile Sink sink;

    /** The latest log lines (at most 120), shown on the app's log screen. */
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    /**
     * The time stamp uses the phone's local clock. Lines are kept oldest first and capped at 120,
     * so the log screen never grows past that.
     */
    static void log(String msg) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        synchronized (LOG) {
            LOG.addLast(ts + "  " + msg);
            while (LOG.size() > 120) LOG.removeFirst();
        }
    }

    /** Text for the log screen inside the app. */
    static String logText() {
        StringBuilder sb = new StringBuilder();
        synchronized (LOG) {
            for (String s : LOG) sb.append(s).append('\n');
        }
        // A fixed hint is shown while the log is still empty, so the screen is never blank.
        return sb.length() == 0 ? "(nothing yet: start a translation, then come back here)" : sb.toString();
    }

    // network: streaming has no time limit; normal requests have generous limits
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Client for ordinary requests. The long write limit leaves room for large uploads, and the
     * read limit for slow replies.
     */
    static final OkHttpClient REST = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS)
            .build();

    // settings for this session (already adjusted for the translation modes if needed)
    final JSONObject s;
    final String kind;
    final boolean live;
    final boolean free;
    final boolean translating; // live translation or free translation
    final boolean save;        // keep the audio and the transcript on disk
    final String myLang;
    // the other languages of the conversation
    final List<String> others;
    // meeting mode: language to translate into ("" none, "auto" both ways)
    final String translateTo;
    // translation in both directions with Soniox
    final boolean biTrans;
    // extra Soniox connections so you can reply in each of your languages
    final List<String> replyTargets;
    private String prevOther;
    private JSONObject replyBase;
    final boolean onlyMine;
    final boolean useStt;      // transcribe with Soniox
    private final String startSide;    // phone recognizer listening direction
    final String id;

    final Context ctx;
    private Stt mainStt, replyStt[] = new Stt[2];
    /**
     * Always replaced with a new list, never changed in place, so a reader on another thread sees
     * either the old list or the new one whole.
     */
    private volatile List<JSONObject> phoneNonfinal = new ArrayList<>();
    private volatile JSONObject phonePartialOrig, phonePartialTr;
    private PhoneAsr phone;
    private volatile boolean fallbackActive, fallbackBroken;
    private ConnectivityManager.NetworkCallback netCb;
    private volatile boolean needScreen; // the phone's recognizer uses the microphone directly
    private volatile boolean btRouted;          // microphone routed over Bluetooth

    private AudioRecord rec;
    private AacWriter aac;
    private Tts tts;
    private PowerManager.WakeLock wl;
    private AudioManager audioManager;

    private Thread loop, ticker;

    // state shared with the window (read by stateJson)
    volatile String status = "Starting…", statusCls = "warn";
    volatile float level;
    private volatile long samplesRead;
    private volatile boolean running, stopped, finished;

    // true while the phone has no internet connection
    private volatile boolean offline;
    // the app reads the microphone itself (false when the phone's recognizer uses it directly)
    private volatile boolean micOn;

    /** Text the engine asks the service to show in the notification. */
    @Override
    public String notifText() {
        return free ? "Free translation is running" : live ? "Live translation is running"
                : "Meeting is being recorded";
    }

    /** False once the session has stopped. */
    @Override
    public boolean isActive() { return !finished; }

    /**
     * One buffer per spoken lane: 0 is the main connection, 1 and 2 are the reply connections in
     * replyStt order. Guarded by its own lock.
     */
    private final StringBuilder[] buf = new StringBuilder[] {
            new StringBuilder(), new StringBuilder(), new StringBuilder() };
    private final long[] lastTr = new long[3];
    private final boolean[] sawEnd = new boolean[3];
    private final ArrayDeque<float[]> pitch = new ArrayDeque<>();
    /**
     * -1 means no timed original token has reached the lane since it was last spoken.
     */
    private final long[] winStart = { -1, -1, -1 };
    private final long[] winEnd = { -1, -1, -1 };
    private final String[] winSpeaker = new String[3];
    private final Map<String, float[]> speakerPitch = new HashMap<>();
    private final JSONArray insights = new JSONArray();
    private volatile boolean insightBusy;
    private long lastInsightAt, lastSave, t0;
    private int lastInsightTokens;

    private MediaSession mediaSession;

    /** Final tokens of the main transcript (Soniox or the phone recognizer). */
    private final ArrayList<JSONObject> comb = new ArrayList<>();
    /** record metadata (written incrementally so a crash loses little) */
    final JSONObject meta = new JSONObject();
    private long samples;
    private int pitchFill;
    private final short[] pitchBuf = new short[1024];

    // the microphone thread mutes while the glasses are speaking (anti-feedback)
    private volatile boolean speaking;
    private volatile long unmuteAt;
    private volatile String micNote = "";

    // when the Soniox connection went down (0 while connected): after 5 s the
    // phone recognizer takes over
    private volatile long sttDownSince;
    private volatile String lastOther;

    Engine(Context c, JSONObject opts) throws JSONException {
        this.ctx = c.getApplicationContext();
        Mirror.init(ctx);
        kind = opts.optString("kind", "meet");
        live = "live".equals(kind);
        free = "free".equals(kind);
        // Live and free modes read the settings through Prefs.live, so every later read of s sees
        // the translation-adjusted values.
        this.s = live || free ? Prefs.live(Prefs.get(ctx)) : Prefs.get(ctx);

        translating = live || free;
        // Meetings stream to Soniox unless the mode is "later". Free mode never does, because it
        // relies on the phone recognizer.
        useStt = live || ("meet".equals(kind) && !"later".equals(opts.optString("mode", "live")));
        // meeting mode only: the language to translate into
        translateTo = translating ? "" : opts.optString("translateTo", "");
        biTrans = live || ("meet".equals(kind) && "auto".equals(translateTo));
        // meetings are always saved, translations only if the setting allows it
        save = "meet".equals(kind) || s.optBoolean("saveLive", true);
        // microphone source
        bt = "bt".equals(s.optString("mic", "phone"));

        myLang = Prefs.myLang(s);
        others = Prefs.others(s);
        // others must not be empty: get(0) throws on an empty list and the engine is never built.
        lastOther = others.get(0);
        onlyMine = translating && "from".equals(s.optString("speakWhat", "from"));
        // up to 2 reply languages; each gets its own Soniox connection
        String reply = Prefs.reply(s);
        ArrayList<String> rt = new ArrayList<>();
        // An explicit reply language is used only if it differs from your own and Soniox supports
        // it. Otherwise the auto rule below applies.
        if (!"auto".equals(reply) && !reply.equals(myLang) && Langs.soniox(reply)) {
            rt.add(reply);
        } else {
            // auto: answer in each of your foreign languages
            for (String lc : others) if (Langs.soniox(lc) && rt.size() < 2) rt.add(lc);
        }
        // Falls back to English, or to Polish when your language is English, so replyTargets is
        // never empty and get(0) below stays valid.
        if (rt.isEmpty()) rt.add("en".equals(myLang) ? "pl" : "en");
        replyTargets = rt;
        // the last heard foreign language must be one of the reply languages
        if (!replyTargets.contains(lastOther) && !replyTargets.isEmpty()) lastOther = replyTargets.get(0);

        // custom direction "from": start by listening to your own language
        startSide = s.optBoolean("customDir") && "from".equals(s.optString("speakWhat"))
                ? myLang : opts.optString("side", "auto");
        id = "m" + System.currentTimeMillis();

        meta.put("myLang", myLang);
        JSONArray ra = new JSONArray();
        for (String s : replyTargets) ra.put(s);
        meta.put("replyLangs", ra);
        meta.put("id", id);
        meta.put("kind", kind);
        meta.put("title", opts.optString("title",
                live ? "Translation" : free ? "Free translation" : "Meeting"));
        meta.put("startedAt", System.currentTimeMillis());
        meta.put("durationMs", 0);
        // These labels match origTok, which marks the other person "1" and you "2" in free mode.
        meta.put("speakers", free ? new JSONObject().put("1", "Them").put("2", "Me") : new JSONObject());
        meta.put("translateTo", translateTo);
        meta.put("transcribed", useStt || free);
        meta.put("notes", new JSONArray());
    }

    final boolean bt;

    /** Connects one more reply language on the fly: "answer in Spanish too" without stopping. */
    private void retargetReply(String L) {
        try {
            // replyBase is null unless reply connections were built in begin, so this does nothing
            // in modes without them or with customAuto.
            if (!live || replyBase == null || !running) return;
            if (!"auto".equals(Prefs.reply(s)) || !Langs.soniox(L)) return;
            synchronized (replyTargets) {
                if (replyTargets.contains(L)) return;
                // which slot: a free one if there is, otherwise replace the one that was NOT just heard
                int idx;
                // Slot choice. With [es] and slot 1 empty, the new language is appended as slot 1.
                // With [de, fr], where de was heard just before, slot 1 is replaced, giving [de,
                // it]. The language last heard before this one keeps its connection.
                if (replyTargets.size() < 2 && replyStt[replyTargets.size()] == null) idx = replyTargets.size();
                else if (replyTargets.size() > 1 && replyTargets.get(0).equals(prevOther)) idx = 1;
                else idx = 0;
                // Works on a copy, so replyBase keeps no translation target for the next retarget.
                JSONObject cfg = new JSONObject(replyBase.toString());
                cfg.put("translation", new JSONObject().put("type", "one_way").put("target_language", L));
                Stt fresh = new Stt(cfg, apiKey(), this);
                Stt old = replyStt[idx];
                // The new connection takes over the old one's final tokens, so lane b or c keeps
                // its history after the swap.
                if (old != null) fresh.inherit(old.finalsCopy());
                // replyTargets index i must always name the language of replyStt[i]; the ticker
                // and onTokens rely on this pairing.
                if (idx < replyTargets.size()) replyTargets.set(idx, L);
                else replyTargets.add(L);
                replyStt[idx] = fresh;
                fresh.start();
                log("answers now also into " + L.toUpperCase());
                // The old connection is closed on its own thread, so the replyTargets lock is not
                // held while it shuts down.
                if (old != null) new Thread(old::stop, "gi-old-reply").start();
            }
        } catch (Exception e) {
            log("could not add answers into " + L + ": " + e.getMessage());
        }
    }

    String apiKey() { return s.optString("apiKey", ""); }

    private String currentReply() {
        String r = Prefs.reply(s);
        if (!"auto".equals(r) && !r.equals(myLang)) return r;
        // auto: the last foreign language heard, if it has a reply connection
        String last = lastOther;
        // In auto mode a reply goes to the last foreign language heard, but only if it has a
        // connection; otherwise to the first reply language.
        return last != null && replyTargets.contains(last) ? last : replyTargets.get(0);
    }
    boolean needsKey() { return useStt; }

    // ----------------------------------------------------------------------------- loop

    private void setStatus(String s, String cls) { status = s; statusCls = cls; }

    private long nowMs() {
        // Time in ms on the recording's clock. While the app reads the microphone it is counted in
        // samples: 16 kHz gives 16 samples per ms, so 48,000 samples is 3,000 ms. Otherwise it is
        // wall time since t0, and 0 before begin.
        return micOn ? samplesRead / 16 : t0 > 0 ? SystemClock.elapsedRealtime() - t0 : 0;
    }

    @Override
    public void begin() {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glassinterpreter:rec");
            // The lock times out by itself after 8 h (28,800,000 ms) even if stop is never
            // reached.
            wl.acquire(8 * 60 * 60 * 1000L);

            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

            log("start " + kind + (useStt ? " (Soniox)" : free ? " (phone recognition)" : "") + ", mic: " + (bt ? "glasses" : "phone")
                    + ", Android " + Build.VERSION.SDK_INT);
            // free mode on Android < 13, or on a build that already refused the shared
            // audio: the phone's recognizer uses the microphone directly
            // Android 13 is API 33. The refusal flag is keyed by build fingerprint, so a software
            // update tries shared audio again.
            boolean direct = free && (Build.VERSION.SDK_INT < 33
                    || ctx.getSharedPreferences("gi_dev", Context.MODE_PRIVATE)
                    .getBoolean("pipeBroken_" + Build.FINGERPRINT, false));
            if (direct) {
                // the recognizer needs the microphone itself
                needScreen = true;
                log("free mode: the phone's recognizer uses the microphone directly");
            } else {
            // recording: the glasses microphone over Bluetooth if chosen,
            // otherwise the phone microphone
            AudioDeviceInfo btMic = bt ? routeBluetooth() : null;
            // VOICE_COMMUNICATION is used only after routing to the glasses succeeded, to match
            // the communication mode set in routeBluetooth.
            int source = btRouted ? AudioSource.VOICE_COMMUNICATION : AudioSource.MIC;
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(source, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 32000));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                // the glasses microphone could not be set up: fall back to the phone
                // microphone rather than failing the recording outright
                if (btRouted) {
                    try { rec.release(); } catch (Exception ignored) { }
                    unrouteBluetooth();
                    btMic = null;
                    log("glasses microphone could not start: using the phone microphone");
                    rec = new AudioRecord(AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 32000));
                }
                if (rec.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new Exception("The microphone could not start. Close other apps that use the microphone (calls, voice recorder) and press Start again.");
            }
            // The preferred device is set only on a recorder that initialized and only when
            // routing returned a device.
            if (btMic != null) {
                rec.setPreferredDevice(btMic);
            }
            }

            // In direct mode the app never reads the microphone, so no audio file is created.
            if (save && !direct) {
                try { aac = new AacWriter(Store.audioFile(ctx, id)); }
                catch (Exception e) {
                    aac = null;
                    emitStatic("toast", "Audio file could not be created: " + e.getMessage());
                }
            }
            meta.put("hasAudio", aac != null);
            watchNetwork();

            if (useStt) {
                // transcription with language identification, speaker diarization
                // and endpoint detection
                JSONObject cfg = new JSONObject();
                cfg.put("enable_language_identification", true);
                cfg.put("enable_speaker_diarization", true);
                cfg.put("enable_endpoint_detection", true);
                if (biTrans) {
                    JSONArray hints = new JSONArray();
                    if (Langs.soniox(myLang)) hints.put(myLang);
                    for (String lang : others) if (Langs.soniox(lang)) hints.put(lang);
                    // the main connection transcribes and translates into your language
                    JSONObject mc = new JSONObject(cfg.toString());
                    mc.put("language_hints", hints);
                    if (!onlyMine) {
                        mc.put("translation", new JSONObject().put("type", "one_way")
                                .put("target_language", myLang));
                    }
                    mainStt = new Stt(mc, apiKey(), this);
                    // one more connection per reply language translates what you say
                    for (int i = 0; i < replyTargets.size() && i < replyStt.length && !s.optBoolean("customAuto"); i++) {
                        JSONObject rc = new JSONObject(cfg.toString());
                        rc.put("language_hints", hints);
                        // The base is saved before a translation target is added, so retargetReply
                        // can add its own target.
                        replyBase = new JSONObject(rc.toString());
                        rc.put("translation", new JSONObject().put("type", "one_way")
                                .put("target_language", replyTargets.get(i)));
                        replyStt[i] = new Stt(rc, apiKey(), this);
                    }
                } else {
                    JSONObject mc = new JSONObject(cfg.toString());
                    if (!translateTo.isEmpty() && !"auto".equals(translateTo) && Langs.soniox(translateTo)) {
                        mc.put("translation", new JSONObject().put("type", "one_way")
                                .put("target_language", translateTo));
                    }
                    mainStt = new Stt(mc, apiKey(), this);
                }
                setStatus("Connecting…", "warn");
                // Counted as down from the start, so if the first connection takes more than 5 s
                // the phone recognizer takes over.
                sttDownSince = SystemClock.elapsedRealtime();
                mainStt.start();
                for (Stt r : replyStt) if (r != null) r.start();
            } else {
                // later mode: only record, the transcription comes afterwards
                if (!free) setStatus("Recording", "ok");
            }

            if (translating || s.optBoolean("speakInsights", false)) {
                tts = new Tts(ctx, bt);
                tts.phoneOnly = free;
            }
            if (tts != null) setupGlassesButtons();

            // start times for the clock, autosave and insights
            long now = SystemClock.elapsedRealtime();
            t0 = now; lastSave = now; lastInsightAt = now;
            running = true;
            // False in direct mode. This stops runLoop, the fallback check in the ticker and the
            // sample clock in nowMs.
            micOn = !needScreen;

            if (save) Mirror.activeId = id;

            if (!needScreen) {
                rec.startRecording();
                loop = new Thread(this::runLoop, "gi-mic");  // reads audio and sends it
                loop.start();
            }
            ticker = new Thread(this::runTicker, "gi-tick"); // speaking, autosave, insights
            ticker.start();

            if (free) startPhone(true);

            persist();
            emitStatic("started", id);
        } catch (Exception e) {
            emitStatic("error", e.getMessage() == null ? e.toString() : e.getMessage());
            setStatus("Error", "err");
            // Any failure goes through stop, which releases whatever was already acquired and
            // sends "stopped".
            stop();
        }
    }

    /** Watches the connection so the phone recognizer and voice know when it drops. */
    private void watchNetwork() {
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            Network an = cm.getActiveNetwork();
            NetworkCapabilities net = an == null ? null : cm.getNetworkCapabilities(an);
            // Starts offline when there is no active network or it lacks internet. The callback
            // below keeps the flag current.
            offline = net == null || !net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            cm.registerDefaultNetworkCallback(netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { setOffline(false); }
                @Override public void onLost(Network n) {
                    // gone: offline, unless the system has already switched to another network
                    Network active = cm.getActiveNetwork();
                    // A lost network counts only if it was still the active one; a switch to
                    // another network keeps the session online.
                    if (active == null || active.equals(n)) setOffline(true);
                }
            });
        } catch (Exception ignored) { }
    }

    private void setOffline(boolean off) {
        offline = off;
        Tts t = tts;
        // While offline, speech stays on the phone's own output; free mode always uses it.
        if (t != null) t.phoneOnly = free || off;
        PhoneAsr p = phone;
        if (p != null) p.setOffline(off);
    }

    /** Starts the on-device recognizer (free mode, and the fallback when Soniox is down). */
    private void startPhone(boolean asMain) {
        // The Google recognizer is used for every value except "default".
        boolean useGoogle = !"default".equals(
                s.optString("recognizer", "google"));
        Function<String, String> targetFor =
                !translating ? lang -> {
                    if (translateTo.isEmpty()) return null;
                    if (!"auto".equals(translateTo)) return translateTo;
                    // Meeting with "auto": your own speech goes to the last foreign language
                    // heard, and everyone else's goes to your language.
                    return lang.equals(myLang) ? lastOther : myLang;
                } :
                // translation: what others say goes into your language (unless only yours
                // is translated), what you say goes into the reply language
                lang -> {
                    if (!lang.equals(myLang)) return onlyMine ? null : myLang;
                    String r = Prefs.reply(s);
                    return "auto".equals(r) || r.equals(myLang) ? lastOther : r;
                };
        // Only the main recognizer honours the start side; the fallback always starts on auto.
        final PhoneAsr a = new PhoneAsr(ctx, myLang, others, asMain ? startSide : "auto",
                useGoogle, micOn, targetFor, new PhoneAsr.Out() {
            @Override public long nowMs() { return Engine.this.nowMs(); }
            @Override public void onPartial(String text, String lang, long sMs) {
                if (text.isEmpty()) {
                    // nothing heard yet: clear the shown partial text
                    phonePartialTr = null;
                    phoneNonfinal = new ArrayList<>();
                    return;
                }
                // The leading space lets tokens be joined straight into text. A partial ends "now"
                // because it is still open.
                phonePartialOrig = origTok(" " + text, false, lang, sMs, nowMs());
                publishPhonePartial();
            }
            @Override public void onPartialTranslation(String text, String lang,
                                                       String srcLang) {
                JSONObject t = new JSONObject();
                try { t.put("text", text).put("language", lang).put("source_language", srcLang)
                        .put("translation_status", "translation").put("is_final", false); }
                catch (JSONException ignored) { }
                phonePartialTr = t;
                publishPhonePartial();
            }
            @Override public void onFinal(String text, String lang, long sMs, long endMs, String translation,
                                          String tlang) {
                onPhoneFinal(text, lang, sMs, endMs, tlang, translation);
            }
            @Override public void onStatus(String st, String cls) {
                if (!speaking) setStatus((fallbackActive ? "Offline · " : "") + st,
                        fallbackActive ? "warn" : cls);
            }
            @Override public void onToast(String msg) {
                log("note: " + msg);
                emitStatic("toast", msg);
            }
            @Override public void onPipeUnsupported() {
                pipeUnsupported();
            }
        });
        a.setTurns(!"lt".equals(s.optString("speakWhat", "from")));
        a.setMulti(!"turns".equals(s.optString("freeAuto", "both")));
        a.setOffline(offline);
        if (s.optBoolean("aiTranslate", true)
                && Llm.configured(s)) {
            a.setAiTranslator((text, tl, srcName) -> Llm.translate(s, text, tl, srcName));
        }
        phone = a;
        // language pairs to prepare: each heard language against the language
        // it is translated into
        ArrayList<String> pairs = new ArrayList<>();
        if (translating) {
            // The list is flat pairs of source and target: [de, lt, lt, de] prepares de→lt and
            // lt→de.
            for (String o : others) { pairs.add(o); pairs.add(myLang); }
            String r = Prefs.reply(s);
            if (!"auto".equals(r) && !r.equals(myLang)) { pairs.add(myLang); pairs.add(r); }
            else for (String o : others) { pairs.add(myLang); pairs.add(o); }
        } else if (!translateTo.isEmpty()) {
            for (String o : others) { pairs.add(o); pairs.add(translateTo); }
            pairs.add(myLang); pairs.add(translateTo);
        }
        a.prepare(pairs);
        a.start();
    }

    /** The recognizer refuses the audio fed by the app: in free mode it gets the
     *  microphone directly; as a fallback it is given up and the recording goes on. */
    private void pipeUnsupported() {
        if (free) {
            // remembered per software build, so an update gets another try
            ctx.getSharedPreferences("gi_dev", Context.MODE_PRIVATE).edit()
                    .putBoolean("pipeBroken_" + Build.FINGERPRINT, true).apply();
            needScreen = true;
            // With the recognizer on the microphone nothing is written to the audio file anymore.
            try { meta.put("hasAudio", false); } catch (JSONException ignored) { }
            PhoneAsr p = phone;
            phone = null;
            if (p != null) p.stop();
            // Clearing micOn ends runLoop's while loop; the join below waits for that before the
            // recorder is released.
            micOn = false;
            log("recognizer refuses shared audio: giving it the microphone directly");
            new Thread(() -> {
                // let the microphone thread end, then free the microphone for the recognizer
                try { if (loop != null) loop.join(2000); } catch (InterruptedException ignored) { }
                try { rec.stop(); } catch (Exception ignored) { }
                try { rec.release(); } catch (Exception ignored) { }
                unrouteBluetooth();
                AacWriter a = aac;
                aac = null;
                if (a != null) a.close();
                // restart the recognizer, now without the shared audio
                if (running) startPhone(true);
            }).start();
        } else {
            // fallback: give up the phone recognizer, the recording continues
            fallbackBroken = true;
            PhoneAsr p = phone;
            phone = null;
            fallbackActive = false;
            if (p != null) p.stop();
            emitStatic("toast", "No internet. The audio keeps recording, so you can transcribe it later from History.");
        }
    }

    private void publishPhonePartial() {
        ArrayList<JSONObject> np = new ArrayList<>();
        JSONObject po = phonePartialOrig, pt = phonePartialTr;
        if (po != null) np.add(po);
        // A partial translation is shown only next to a partial original.
        if (po != null && pt != null) np.add(pt);
        phoneNonfinal = np;
    }

    /** A phone-translated utterance: show it and store it like a normal Soniox final, so
     *  every mode's transcript and translation box can use it. */
    private void onPhoneFinal(String text, String lang, long sMs, long endMs, String tlang,
                              String translation) {
        // Any foreign final updates lastOther, which decides the next reply language in auto mode.
        if (!lang.equals(myLang)) lastOther = lang;
        JSONObject orig = origTok(" " + text, true, lang, sMs, endMs);
        synchronized (comb) {
            comb.add(orig);
            if (translation != null && !translation.isEmpty()) {
                JSONObject t = new JSONObject();
                try { t.put("text", translation).put("language", tlang)
                        .put("source_language", lang).put("translation_status", "translation")
                        .put("is_final", true); }
                catch (JSONException ignored) { }
                comb.add(t);
            }
            JSONObject end = new JSONObject();
            try { end.put("text", "<end>").put("is_final", true); } catch (JSONException ignored) { }
            // The end marker closes the utterance the same way a Soniox final does, so
            // transcriptText starts a new line after it.
            comb.add(end);
        }
        phonePartialOrig = null;
        phonePartialTr = null;
        phoneNonfinal = new ArrayList<>();
        // speak the translation aloud, per the mode's routing rules
        if (translating && translation != null && !translation.isEmpty()
                && s.optBoolean("speak", true)) {
            boolean fromOther = !lang.equals(myLang);
            String speakWhat = s.optString("speakWhat", "from");
            // onlyMine speaks only your own translated speech. Otherwise the others' speech is
            // always spoken, and yours only with "all".
            boolean doSpeak = onlyMine ? !fromOther
                    : (fromOther || "all".equals(speakWhat));
            if (doSpeak) say(translation, tlang, null);
        }
    }

    private JSONObject origTok(String text, boolean isFinal, String lang, long sMs, long endMs) {
        JSONObject t = new JSONObject();
        try {
            t.put("text", text).put("start_ms", sMs).put("end_ms", endMs);
            // free mode has no Soniox speaker diarization: 1=them 2=me for the display
            if (free) t.put("speaker", myLang.equals(lang) ? "2" : "1");
            t.put("language", lang).put("is_final", isFinal)
                    .put("translation_status", "original").put("src", "phone");
        } catch (JSONException ignored) { }
        return t;
    }

    private AudioDeviceInfo routeBluetooth() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // prefer a Bluetooth SCO headset, otherwise a BLE headset;
                // every communication device is logged
                List<AudioDeviceInfo> devs = audioManager.getAvailableCommunicationDevices();
                AudioDeviceInfo micDev = null;
                for (AudioDeviceInfo d : devs) {
                    int dt = d.getType();
                    log("communication device: type " + dt + " " + d.getProductName());
                    if (dt == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) micDev = d;
                    else if (dt == AudioDeviceInfo.TYPE_BLE_HEADSET && micDev == null) micDev = d;
                }
                if (micDev != null) {
                    // MODE_IN_COMMUNICATION: routes to the glasses AND enables their microphone
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    if (audioManager.setCommunicationDevice(micDev)) {
                        btRouted = true;
                        log("glasses microphone in use: " + micDev.getProductName());
                        return micDev;
                    }
                    // The mode is put back when the device is refused, so the phone is not left in
                    // call mode.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    log("glasses microphone refused by Android");
                }
                log("no glasses microphone available, using the phone microphone");
                micNote = "Phone microphone (the glasses don't offer one right now)";
            } else {
                // Before API 31 the SCO route is assumed to work and there is no fallback to the
                // phone microphone here.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                btRouted = true;
            }
        } catch (Exception e) {
            try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) { }
            log("glasses microphone error: " + e);
            micNote = "Phone microphone (the glasses microphone could not start)";
        }
        return null;
    }

    private void unrouteBluetooth() {
        // btRouted is cleared first, so a second call, from pipeUnsupported and then stop, does
        // nothing.
        if (!btRouted || audioManager == null) return;
        btRouted = false;
        try {
            if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice();
            else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) { }
    }

    private void runLoop() {
        byte[] buf = new byte[3200]; // 100 ms at 16 kHz
        byte[] silence = new byte[buf.length];
        boolean mute = s.optBoolean("muteTts", true);
        while (running && micOn) {
            int n = rec.read(buf, 0, buf.length);
            // A failed or empty read waits 20 ms before retrying instead of spinning.
            if (n <= 0) { SystemClock.sleep(20); continue; }
            // Two bytes per sample, so a full 3,200-byte read adds 1,600 samples.
            samplesRead += n / 2;
            int peak = 0;
            for (int i = 0; i + 1 < n; i += 2) {
                // Little-endian 16-bit sample. Abs of -32768 fits in the int, so level ranges from
                // 0 to exactly 1.
                int v = Math.abs((short) (((buf[i] & 0xff) | (buf[i + 1] << 8))));
                if (v > peak) peak = v;
            }
            level = peak / 32768f;
            // Pitch is tracked only in live mode, the only place voiceFor is used.
            if (live) trackPitch(buf, n);

            // while the glasses are speaking, silence is sent to Soniox:
            // otherwise it would hear its own translation and translate it again.
            // The recording file keeps the real audio.
            byte[] forCloud = (mute && (speaking || SystemClock.elapsedRealtime() < unmuteAt))
                    ? silence : buf;
            if (mainStt != null) mainStt.send(forCloud, n);
            for (Stt r : replyStt) if (r != null) r.send(forCloud, n);
            PhoneAsr p = phone;
            if (p != null) p.feed(forCloud, n);
            AacWriter a = aac;
            if (a != null) {
                // The file always gets the real audio, never the muted copy.
                try { a.write(buf, n); }
                catch (Exception e) {
                    // After a write failure only the file stops; streaming and recognition go on.
                    aac = null;
                    a.close();
                    emitStatic("toast", "Audio saving stopped: " + e.getMessage());
                }
            }
        }
    }

    // ----------------------------------------------------------------------------- fundamental frequency (pitch)

    /** Keeps recent voice pitch with timestamps for speaker matching. */
    private void trackPitch(byte[] buf, int n) {
        for (int i = 0; i + 1 < n; i += 2) {
            // Blocks of 1,024 samples are 64 ms. samples/16 stamps each pitch value with the ms at
            // the block's end.
            pitchBuf[pitchFill++] = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
            samples++;
            if (pitchFill == pitchBuf.length) {
                pitchFill = 0;
                float hz = estimatePitch(pitchBuf);
                if (hz > 0) {
                    synchronized (pitch) {
                        pitch.addLast(new float[] { samples / 16f, hz });
                        while (pitch.size() > 2000) pitch.removeFirst(); // ~2 min
                    }
                }
            }
        }
    }

    /** Autocorrelation estimate of the fundamental frequency, or 0 for unvoiced. */
    private static float estimatePitch(short[] s) {
        int n = s.length;
        double energy = 0;
        for (short v : s) energy += (double) v * v;
        // Blocks with an RMS level below 500 out of 32,768 are treated as having no pitch.
        if (Math.sqrt(energy / n) < 500) return 0; // silence or faint noise
        // Lag 45 is 16000/45 ≈ 356 Hz and lag 229 is ≈ 70 Hz.
        int min = 45, max = 229; // ~350 Hz to ~70 Hz at 16 kHz
        double[] r = new double[max + 1];
        double best = 0;
        for (int lag = min; lag <= max; lag++) {
            double num = 0, e0 = 0, e1 = 0;
            for (int i = 0; i + lag < n; i++) {
                num += (double) s[i] * s[i + lag];
                e0 += (double) s[i] * s[i];
                e1 += (double) s[i + lag] * s[i + lag];
            }
            // The +1 keeps the division defined when a stretch is all zeros.
            r[lag] = num / Math.sqrt(e0 * e1 + 1);
            // best leaves out lag max, because the peak search below needs a neighbour on each
            // side.
            if (lag < max && r[lag] > best) best = r[lag];
        }
        if (best < 0.6) return 0; // not clearly periodic
        // first strong peak = the fundamental period, not the octave below it
        for (int lag = min + 1; lag < max; lag++) {
            // The smallest lag within 10 % of the best correlation that is a local maximum is
            // taken, e.g. lag 100 gives 160 Hz.
            if (r[lag] >= best * 0.9 && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1])
                return 16000f / lag;
        }
        return 0;
    }

    /** Median voice pitch in a time span (start..end ms), or 0 if unvoiced. */
    private float medianPitch(long startMs, long endMs) {
        ArrayList<Float> vals = new ArrayList<>();
        synchronized (pitch) {
            for (float[] pt : pitch) {
                // A 200 ms margin on each side, because each value is stamped at the end of its 64
                // ms block.
                if (pt[0] >= startMs - 200 && pt[0] <= endMs + 200) vals.add(pt[1]);
            }
        }
        // Fewer than three readings count as no pitch. For an even count the upper middle value is
        // returned.
        if (vals.size() < 3) return 0;
        Collections.sort(vals);
        return vals.get(vals.size() / 2);
    }

    /**
     * Which voice speaks a lane's segment: the female or the male voice by the
     * speaker's average pitch, or null for the default voice.
     */
    private String voiceFor(int lane) {
        if (!s.optBoolean("matchVoice", true)) return null;
        if (winStart[lane] < 0) return null;
        float p = medianPitch(winStart[lane], winEnd[lane]);
        String sid = winSpeaker[lane];
        if (p > 0 && sid != null) {
            float[] a = speakerPitch.get(sid);
            // a[0] holds the sum of window medians and a[1] their count; the key is the speaker id
            // of whichever lane saw it.
            if (a == null) speakerPitch.put(sid, a = new float[2]);
            a[0] += p; a[1]++;
        }
        // the stored average for this speaker is steadier than one window
        if (sid != null && speakerPitch.containsKey(sid)) {
            float[] a = speakerPitch.get(sid);
            if (a[1] > 0) p = a[0] / a[1];
        }
        if (p <= 0) return null; // no pitch known: use the default voice
        // An average of 165 Hz or above picks the female voice setting. An empty setting means the
        // default voice.
        String v = p >= 165
                ? s.optString("voiceFemale", "Nina")
                : s.optString("voiceMale", "Adrian");
        return v.isEmpty() ? null : v;
    }

    // ----------------------------------------------------------------------------- speaking

    private void runTicker() {
        while (running) {
            SystemClock.sleep(250);
            long now = SystemClock.elapsedRealtime();

            // speak the finished translations
            if (live && s.optBoolean("speak", true)) {
                // reply lanes: only the current reply language is spoken
                String mine = currentReply();
                for (int l = 0; l < 3; l++) {
                    String text = null, voice = null;
                    synchronized (buf) {
                        // quietMs is the time since the lane last got translated text.
                        if (buf[l].length() > 0 && readyToSpeak(buf[l], sawEnd[l], now - lastTr[l])) {
                            text = buf[l].toString().trim();
                            voice = voiceFor(l);
                            // The lane is cleared before the language check, so text on a reply
                            // lane that is not the current reply is dropped, not kept for later.
                            winStart[l] = winEnd[l] = -1;
                            buf[l].setLength(0);
                            sawEnd[l] = false;
                        }
                    }
                    // Lane 1 speaks replyTargets[0] and lane 2 replyTargets[1]; a lane with no
                    // matching entry is skipped.
                    String lang = l == 0 ? myLang : l - 1 < replyTargets.size() ? replyTargets.get(l - 1) : null;
                    if (text == null || text.isEmpty() || lang == null || l > 0 && !lang.equals(mine)) continue;
                    say(text, lang, voice);
                }
            }

            // Soniox down for more than 5 s: the phone recognizer takes over until it is back
            if (useStt && !fallbackBroken && micOn) {
                boolean down = sttDownSince > 0 && now - sttDownSince > 5000;
                if (down && !fallbackActive) {
                    fallbackActive = true;
                    emitStatic("toast", "Internet problem: switched to phone recognition. Recording continues.");
                    startPhone(false);
                } else if (!down && fallbackActive) {
                    fallbackActive = false;
                    PhoneAsr p = phone;
                    phone = null;
                    if (p != null) p.stop();
                    phoneNonfinal = new ArrayList<>();
                    emitStatic("toast", "Back online: Soniox again.");
                }
            }

            // autosave
            if (now - lastSave > 30000) { lastSave = now; persist(); }

            maybeInsights(now);
        }
    }

    // the glasses' buttons arrive as media buttons: any of them repeats the last translation
    private void setupGlassesButtons() {
        try {
            mediaSession = new MediaSession(ctx, "GlassInterpreter");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override public boolean onMediaButtonEvent(Intent it) {
                    KeyEvent ke = it.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only the first key-down acts, so one press repeats once, even when held.
                    if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN && ke.getRepeatCount() == 0) {
                        switch (ke.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                repeatLast();
                                break;
                        }
                    }
                    // Every media button is consumed, including ones that do nothing here.
                    return true; // consume all media buttons
                }
            });
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
            mediaSession.setActive(true);
        } catch (Exception ignored) { }
    }

    /** Reads the last translation on the glasses again (also triggered by the glasses' button). */
    void repeatLast() {
        if (tts == null) return;
        tts.repeatLast(() -> { speaking = true; setStatus("Speaking", "spk"); },
                () -> { speaking = false; unmuteAt = SystemClock.elapsedRealtime() + 350;
                    if (running) setStatus(fallbackActive ? "Offline · listening" : "Listening",
                            fallbackActive ? "warn" : "ok"); });
    }

    /**
     * Rules in order: sentence-ending mark after 120 ms of quiet; end marker after 250 ms; a
     * clause mark after 120 ms once the text passes 110 chars; anything after 1,200 ms. "Hello,"
     * is spoken after 1.2 s, "Hello." after 0.12 s.
     */
    private static boolean readyToSpeak(StringBuilder sb, boolean sawEnd, long quietMs) {
        int len = sb.length();
        char last = ' ';
        for (int i = len - 1; i >= 0; i--) { char ch = sb.charAt(i); if (!Character.isWhitespace(ch)) { last = ch; break; } }
        if ((last == '.' || last == '!' || last == '?' || last == '…' || last == '。') && quietMs > 120) return true;
        if (sawEnd && quietMs > 250) return true;
        if (len > 110 && (last == ',' || last == ';' || last == ':') && quietMs > 120) return true;
        if (quietMs > 1200) return true;
        return false;
    }

    private void say(String text, String lang, String voice) {
        if (tts == null) return; // no audio output in this mode
        tts.say(text, lang, voice,
                () -> { speaking = true; setStatus("Speaking", "spk"); },
                () -> { speaking = false; unmuteAt = SystemClock.elapsedRealtime() + 350;
                    if (running) setStatus(fallbackActive ? "Offline · listening" : "Listening",
                            fallbackActive ? "warn" : "ok"); });
    }

    // ----------------------------------------------------------------------------- AI insights

    private void maybeInsights(long now) {
        if (insightBusy || !s.optBoolean("insights", false) || !Llm.configured(s) || offline) return;
        String freq = s.optString("insightFreq", "medium");
        // Intervals are 25 s for high, 120 s for low and 60 s for anything else.
        long every = "high".equals(freq) ? 25000 : "low".equals(freq) ? 120000 : 60000;
        if (now - lastInsightAt < every) return;
        int tokens;
        synchronized (comb) { tokens = comb.size(); }
        // At least 8 new final tokens are needed since the last run.
        if (tokens - lastInsightTokens < 8) return; // nothing new yet
        // Both marks move before the call, so a failed or empty run still waits a full interval.
        lastInsightAt = now;
        lastInsightTokens = tokens;
        insightBusy = true;
        new Thread(() -> {
            try { runInsights(); } catch (Exception e) {
                emitStatic("toast", "AI insights: " + e.getMessage());
            } finally { insightBusy = false; }
        }, "gi-insights").start();
    }

    /** One AI call judging the latest part of the conversation. */
    private void runInsights() throws Exception {
        // only the last four minutes of the conversation
        String convo = transcriptText(nowMs() - 4 * 60_000);
        // Transcripts under 40 characters are not sent.
        if (convo.trim().length() < 40) return;
        String lang = Llm.langName(s.optString("aiLang", myLang));

        ArrayList<String> agents = new ArrayList<>();
        if (s.optBoolean("agentQA", true))
            agents.add("QuestionAnswerer: if someone asks a question that can be answered with facts, give the answer.");
        if (s.optBoolean("agentFact", true))
            agents.add("FactChecker: if someone states something clearly false, give the correction.");
        if (s.optBoolean("agentDef", true))
            agents.add("Definer: explain an uncommon term, name, abbreviation or jargon that was mentioned.");
        if (agents.isEmpty()) return;

        StringBuilder seen = new StringBuilder();
        synchronized (insights) {
            // Only the last 8 titles are passed on, to hold down the prompt size.
            for (int i = Math.max(0, insights.length() - 8); i < insights.length(); i++)
                seen.append("- ").append(insights.optJSONObject(i).optString("title")).append('\n');
        }
        String system = "You are a quiet assistant listening to a live conversation. Agents:\n- "
                + String.join("\n- ", agents) + '\n'
                + "Only add something when it is genuinely useful; most of the time return an empty list. "
                + "Never repeat earlier insights. "
                + "Write in " + lang + ". Each text at most 35 words. "
                + "Reply only with JSON: {\"insights\":[{\"agent\":\"QuestionAnswerer|FactChecker|Definer\","
                + "\"title\":\"short title\",\"text\":\"...\"}]} with at most 2 items.";
        String user = "Earlier insights (do not repeat):\n" + (seen.length() == 0 ? "(none)\n" : seen)
                + "\nLatest part of the conversation:\n" + convo;

        JSONObject out = Llm.parseJson(Llm.chat(s, system, user, true, 600));
        JSONArray list = out.optJSONArray("insights");
        if (list == null) return;
        // keep only the first two items from the list
        for (int i = 0; i < list.length() && i < 2; i++) {
            JSONObject obj = list.optJSONObject(i);
            if (obj == null || obj.optString("text").isEmpty()) continue;
            obj.put("t", nowMs());
            synchronized (insights) { insights.put(obj); }
            emitStatic("insight", obj.optString("title"));
            // insights are spoken only if the user allowed that
            if (s.optBoolean("speakInsights", false))
                say(obj.optString("text"), s.optString("aiLang", myLang), null);
        }
        // Copied under the same lock that persist, addNote and setSpeakers use on meta.
        synchronized (this) { meta.put("insights", new JSONArray(insights.toString())); }
    }

    /** Merges the recent tokens into a readable transcript for the AI prompts. */
    private String transcriptText(long fromMs) {
        StringBuilder sb = new StringBuilder();
        List<JSONObject> snap;
        synchronized (comb) { snap = new ArrayList<>(comb); }
        JSONObject speakers = meta.optJSONObject("speakers");
        StringBuilder line = null;
        String spk = null;
        long lineStart = 0;
        for (JSONObject t : snap) {
            String text = t.optString("text");
            // Markers close the current line, so each utterance or speaker change starts a new
            // one.
            if ("<end>".equals(text) || "<fin>".equals(text)) {
                if (line != null) appendLine(sb, lineStart, spk, speakers, line);
                line = null;
                continue;
            }
            // Only originals are quoted; translations are left out.
            if ("translation".equals(t.optString("translation_status"))) continue;
            long start = t.optLong("start_ms", 0);
            if (start < fromMs) continue;
            // Tokens with no speaker count as speaker "1".
            String speaker = t.optString("speaker", "1");
            if (line == null || !speaker.equals(spk)) {
                if (line != null) appendLine(sb, lineStart, spk, speakers, line);
                line = new StringBuilder();
                spk = speaker;
                lineStart = start;
            }
            line.append(text);
        }
        if (line != null) appendLine(sb, lineStart, spk, speakers, line);
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, long s, String spk,
                                   JSONObject speakers, StringBuilder line) {
        String who = speakers != null && speakers.has(spk) ? speakers.optString(spk) : "Speaker " + spk;
        // Minutes are not wrapped into hours: 3,725,000 ms prints as [62:05].
        sb.append(String.format(Locale.ROOT, "[%02d:%02d] ", s / 1000 / 60, s / 1000 % 60))
                .append(who).append(": ").append(line.toString().trim()).append('\n');
    }

    // ----------------------------------------------------------------------------- callbacks from the Soniox connection

    @Override public void onTokens(Stt src, List<JSONObject> finals) {
        // Only the main connection fills comb. Reply connections keep their own tokens, saved as b
        // and c.
        if (src == mainStt) synchronized (comb) { comb.addAll(finals); }
        if (!live) return; // only LIVE mode needs it

        int lane = src == mainStt ? 0 : src == replyStt[0] ? 1 : src == replyStt[1] ? 2 : -1;
        if (lane < 0) return;

        // lane 0: every newly heard foreign language becomes the reply language
        String route = s.optString("speakWhat", "all");
        if (lane == 0) for (JSONObject t : finals) {
            if ("translation".equals(t.optString("translation_status"))) continue;
            String fl = t.optString("language");
            // Marker tokens such as <end> start with "<" and never change the foreign language.
            if (fl.isEmpty() || fl.equals(myLang) || t.optString("text").startsWith("<")) continue;
            if (!fl.equals(lastOther)) {
                prevOther = lastOther;
                lastOther = fl;
                retargetReply(fl);
            }
        }
        if (lane == 0 && onlyMine) return; // only what you say is spoken
        // Reply lanes are buffered only with onlyMine or when speakWhat is "all".
        if (lane >= 1 && !onlyMine && !"all".equals(route)) return;

        long now = SystemClock.elapsedRealtime();
        synchronized (buf) {
            for (JSONObject t : finals) {
                String text = t.optString("text");
                if ("<end>".equals(text) || "<fin>".equals(text)) { sawEnd[lane] = true; continue; }
                if ("translation".equals(t.optString("translation_status"))) {
                    String srcLang = t.optString("source_language");
                    String tgt = t.optString("language");
                    // Lane 0 takes translations into your language from another language. A reply
                    // lane takes translations of your speech into its slot's language.
                    if (lane == 0 ? !myLang.equals(tgt) || myLang.equals(srcLang)
                            : lane - 1 >= replyTargets.size() || !replyTargets.get(lane - 1).equals(tgt)
                                    || !myLang.equals(srcLang)) continue;
                    buf[lane].append(text);
                    lastTr[lane] = now;
                } else {
                    String lang = t.optString("language");
                    // lane 0 follows the others' speech, the reply lanes follow yours
                    boolean me = myLang.equals(lang);
                    // Tokens with no language are kept on every lane.
                    if (!lang.isEmpty() && (lane == 0 ? me : !me)) continue;
                    if (t.has("start_ms")) {
                        long a = t.optLong("start_ms");
                        long b = t.optLong("end_ms", a);
                        // The window runs from the first timed token to the latest end seen, which
                        // is what voiceFor reads.
                        if (winStart[lane] < 0) winStart[lane] = a;
                        winEnd[lane] = Math.max(winEnd[lane], b);
                    }
                    // remember the speaker for the voice choice
                    if (t.has("speaker")) winSpeaker[lane] = t.optString("speaker");
                }
            }
        }
    }

    @Override public void onStatus(Stt src, String s) {
        // Events after stop are ignored; before begin sets t0 they still pass.
        if (!running && t0 > 0) return;
        if ("ok".equals(s)) {
            if (src == mainStt) sttDownSince = 0;
            if (!speaking && !fallbackActive) setStatus("Listening", "ok");
        } else {
            // Only the first failure is stamped, so the 5 s is counted from when the link first
            // dropped.
            if (src == mainStt && sttDownSince == 0) sttDownSince = SystemClock.elapsedRealtime();
            if (!fallbackActive) setStatus("Reconnecting…", "warn");
        }
    }

    @Override public void onError(Stt s, String msg) {
        setStatus("Error", "err");
        emitStatic("error", "Soniox: " + msg);
    }

    // ----------------------------------------------------------------------------- Sess interface for the window

    /** Appends a timestamped user note to the session. */
    void addNote(String text) {
        if (text == null || text.trim().isEmpty()) return;
        try {
            synchronized (this) {
                JSONArray notes = meta.optJSONArray("notes");
                if (notes == null) meta.put("notes", notes = new JSONArray());
                notes.put(new JSONObject().put("t", nowMs()).put("text", text.trim()));
            }
        } catch (JSONException ignored) { }
        persist();
    }

    /** All the state the window needs, as a JSON object. */
    @Override
    public String stateJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("running", running); o.put("stopped", stopped);
            o.put("id", id); o.put("kind", kind);
            o.put("myLang", myLang); o.put("useStt", useStt);
            o.put("fallback", fallbackActive); o.put("offline", offline);
            o.put("needScreen", needScreen);
            o.put("side", startSide);
            // the recognizer's current listening direction, for the From/To buttons
            PhoneAsr p = phone;
            o.put("listen", p == null ? "" : p.listening());
            o.put("listenAuto", p != null && p.isAuto());
            o.put("listenMulti", p != null && p.isMulti());
            o.put("micNote", micNote);
            o.put("elapsed", running ? SystemClock.elapsedRealtime() - t0 : meta.optLong("durationMs"));
            o.put("level", level);
            o.put("status", status); o.put("cls", statusCls);
            o.put("speakers", meta.optJSONObject("speakers"));
            o.put("title", meta.optString("title"));
            synchronized (this) {
                // A copy, so addNote never changes the array while it is written out below.
                JSONArray notes = meta.optJSONArray("notes");
                o.put("notes", notes == null ? null : new JSONArray(notes.toString()));
            }
            synchronized (insights) { o.put("insights", new JSONArray(insights.toString())); }
            return o.toString();
        } catch (JSONException e) { return "{}"; }
    }

    /** Tokens of lane a (main transcript), b or c (reply connections), from index `from` on. */
    @Override public String tokensJson(String which, int from) {
        if ("b".equals(which)) {
            Stt s = replyStt[0];
            // Same shape as the main reply, so the window can handle every lane alike.
            if (s == null) return "{\"finals\":[],\"nonfinal\":[],\"total\":0}";
            return s.tokensJson(from);
        }
        if ("c".equals(which)) {
            Stt s = replyStt[1];
            if (s == null) return "{\"finals\":[],\"nonfinal\":[],\"total\":0}";
            return s.tokensJson(from);
        }
        JSONArray finals = new JSONArray();
        int total;
        synchronized (comb) {
            total = comb.size();
            // A negative from is read as 0. total lets the window ask only for newer tokens next
            // time.
            for (int i = Math.max(0, from); i < total; i++) finals.put(comb.get(i));
        }
        JSONArray nonfinal = new JSONArray();
        // without Soniox the partial text comes from the phone recognizer
        List<JSONObject> nf = fallbackActive || free || mainStt == null
                ? phoneNonfinal : mainStt.nonfinalTokens();
        for (JSONObject t : nf) nonfinal.put(t);
        return "{\"finals\":" + finals + ",\"nonfinal\":" + nonfinal + ",\"total\":" + total + "}";
    }

    @Override public void setSide(String d) {
        PhoneAsr p = phone;
        if (p != null) p.setSide(d);
    }

    @Override public void setSpeakers(String json) {
        try { synchronized (this) { meta.put("speakers", new JSONObject(json)); } }
        catch (JSONException ignored) { }
        persist();
    }

    /** Writes the metadata and transcripts to disk (runs on every autosave tick). */
    private synchronized void persist() {
        if (!save) return; // translation with saving turned off: nothing is stored
        try {
            // Duration is updated only while running; after stop it keeps the value stop wrote.
            if (t0 > 0 && running) meta.put("durationMs", SystemClock.elapsedRealtime() - t0);
        } catch (JSONException ignored) { }
        Store.saveMeta(ctx, meta);
        JSONArray fin;
        synchronized (comb) { fin = new JSONArray(); for (JSONObject t : comb) fin.put(t); }
        Store.saveTokens(ctx, id, "a", fin);
        if (replyStt[0] != null) Store.saveTokens(ctx, id, "b", replyStt[0].allTokens());
        if (replyStt[1] != null) Store.saveTokens(ctx, id, "c", replyStt[1].allTokens());
    }

    // ----------------------------------------------------------------------------- stop

    @Override public void stop() {
        // Checked and set under the lock, so only the first call does the shutdown.
        synchronized (this) { if (stopped) return; stopped = true; }
        // Taken before the joins below, which can add several seconds.
        long dur = t0 > 0 ? SystemClock.elapsedRealtime() - t0 : 0;
        running = false;
        setStatus("Finishing…", "warn");

        // stop the microphone thread and close the recording file
        try { if (loop != null) loop.join(3000); } catch (InterruptedException ignored) { }
        try { if (rec != null) rec.stop(); } catch (Exception ignored) { }
        try { if (rec != null) rec.release(); } catch (Exception ignored) { }
        PhoneAsr p = phone;
        phone = null;
        if (p != null) p.stop();

        // stop all three Soniox connections in parallel
        Thread t1 = mainStt == null ? null : new Thread(mainStt::stop);
        Thread t2 = replyStt[0] == null ? null : new Thread(replyStt[0]::stop);
        Thread t3 = replyStt[1] == null ? null : new Thread(replyStt[1]::stop);
        if (t3 != null) t3.start();
        if (t1 != null) t1.start();
        if (t2 != null) t2.start();
        try {
            if (t1 != null) t1.join(9000);
            if (t2 != null) t2.join(9000);
            if (t3 != null) t3.join(9000);
        } catch (InterruptedException ignored) { }

        // The file is closed only after the microphone thread has ended, so no write can follow
        // the close.
        AacWriter a = aac;
        aac = null;
        if (a != null) a.close();
        unrouteBluetooth();
        if (tts != null) tts.shutdown();
        try { if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); } }
        catch (Exception ignored) { }
        try { if (netCb != null) ctx.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb); }
        catch (Exception ignored) { }

        try { meta.put("durationMs", dur); } catch (JSONException ignored) { }
        // Clears the mirror only if it still points at this session.
        if (id.equals(Mirror.activeId)) Mirror.activeId = null;
        persist();

        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) { }
        setStatus("Idle", "");
        // Set after the final save, so isActive stays true until the files are written.
        finished = true;
        // An empty id tells the window that nothing was saved.
        emitStatic("stopped", save ? id : "");
        // nothing is recording anymore: stop the recording service
        ctx.stopService(new Intent(ctx, RecService.class));
    }

    // ----------------------------------------------------------------------------- window routing

    static void emitStatic(String type, String msg) {
        // With no window attached the event is dropped.
        Sink s = sink;
        if (s == null) return;
        try { s.event(new JSONObject().put("type", type).put("msg", msg)); } catch (JSONException ignored) { }
    }

    static void emitTx(String type, String id, String text) {
        Sink s = sink;
        if (s == null) return;
        try { s.event(new JSONObject().put("type", type).put("id", id).put("msg", text)); } catch (JSONException ignored) { }
    }
}
