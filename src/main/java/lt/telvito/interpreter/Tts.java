package lt.telvito.interpreter;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Text-to-speech through Soniox's natural voices or the phone's own speech
 * engine, each serving as the fallback for the other.
 */
final class Tts {
    static final String URL = System.getProperty("soniox.tts", "https://tts-rt.soniox.com/tts");   // REST TTS endpoint

    private final Context ctx;
    private final TextToSpeech sys;
    private final CountDownLatch sysInit = new CountDownLatch(1);
    private volatile boolean sysReady;
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    private final AudioManager am;
    private final boolean comm;   // speak as voice communication instead of media
    private AudioFocusRequest focus;
    private boolean warned;
    // the last spoken utterance, so it can be said again
    private volatile String lastText, lastLang, lastVoice;
    /** When true, always speak with the phone's own engine instead of Soniox. */
    volatile boolean phoneOnly;

    /** @param comm route speech as voice communication instead of media. */
    Tts(Context c, boolean comm) {
        ctx = c.getApplicationContext();
        this.comm = comm;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // sysReady is set before the count-down, so any thread past sysInit.await sees the final
        // value.
        sys = new TextToSpeech(ctx, s -> { sysReady = s == TextToSpeech.SUCCESS; sysInit.countDown(); });
    }

    // voice communication usage while comm, media otherwise
    private android.media.AudioAttributes attrs() {
        return new android.media.AudioAttributes.Builder()
                .setUsage(comm ? android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION : android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    /** Speak in {@code lang} (language code); run onStart/onEnd around it. Uses the configured voice. */
    void say(String text, String lang, Runnable onStart, Runnable onEnd) { say(text, lang, null, onStart, onEnd); }
    /** As above, with an explicit {@code voice} (null/empty = the configured voice). The last utterance is remembered so it can be repeated. */
    void say(String text, String lang, String voice, Runnable onStart, Runnable onEnd) {
        // These are stored before queuing, so repeatLast repeats the most recent request even if
        // it has not played yet.
        lastText = text; lastLang = lang; lastVoice = voice;
        // A single-thread executor plays utterances strictly one after another in call order. It
        // is also the only thread that touches focus and warned.
        ex.execute(() -> {
            if (onStart != null) onStart.run();
            duck(true);   // everyone backs off while this — or a queued line — plays
            try {
                try {
                    // phone speech when: phoneOnly, the fast engine is picked and the phone has this language, or there is no apiKey;
                    // otherwise natural first, phone speech as the net so a line is never skipped outright
                    JSONObject p = Prefs.get(ctx);
                    boolean fast = !"natural".equals(p.optString("voiceEngine", "fast"));
                    if (phoneOnly || (fast && phoneHas(lang)) || p.optString("apiKey").isEmpty()) {
                        if (!playSystem(text, lang)) playSoniox(text, lang, voice, p);   // better a cloud voice than total silence
                    } else {
                        playSoniox(text, lang, voice, p);
                    }
                } catch (Exception e) {
                    // The toast is shown once per Tts instance; later failures fall back silently.
                    if (!warned) { warned = true; Engine.emitStatic("toast", "Soniox voice failed (" + e.getMessage() + "), using the phone's voice"); }
                    playSystem(text, lang);
                }
            } finally {
                duck(false);
                if (onEnd != null) onEnd.run();
            }
        });
    }

    /** Speak the last utterance again (no-op if nothing was said yet). */
    void repeatLast(Runnable onStart, Runnable onEnd) {
        String text = lastText;
        if (text != null) say(text, lastLang, lastVoice, onStart, onEnd);
    }

    /** While we speak, ask other audio to duck underneath; the focus is released afterwards. */
    private void duck(boolean on) {
        try {
            if (on) {
                // The transient may-duck gain lets other apps keep playing quietly rather than
                // pausing.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attrs()).build();
                am.requestAudioFocus(focus);
            } else if (focus != null) {
                am.abandonAudioFocusRequest(focus); focus = null;
            }
        } catch (Exception ignored) {}
    }

    /** Does the phone's speech engine have a voice for this language? Reports "no" if the engine isn't ready in time. */
    private boolean phoneHas(String lang) {
        // After a 2 s timeout sysReady is still false, which sends the line to Soniox.
        try { sysInit.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        if (!sysReady) return false;
        // Non-negative results mean the language is available, with or without country and
        // variant; negative ones mean missing data or not supported.
        try { return sys.isLanguageAvailable(Langs.locale(lang)) >= 0; } catch (Exception e) { return false; }
    }

    /** Fetch natural speech from Soniox and stream it to the speaker. */
    private void playSoniox(String text, String lang, String voice, JSONObject p) throws Exception {
        String key = p.optString("apiKey");
        if (key.isEmpty()) throw new java.io.IOException("no API key");
        JSONObject b = new JSONObject();
        b.put("model", "tts-rt-v2");
        b.put("language", lang);
        if (voice == null || voice.isEmpty()) voice = p.optString("voice", "Adrian");
        // The stored voice preference may itself be empty, hence the second default.
        b.put("voice", voice.isEmpty() ? "Adrian" : voice);
        b.put("audio_format", "wav");
        b.put("text", text);
        Request req = new Request.Builder().url(URL)
                .header("Authorization", "Bearer " + key)
                .post(RequestBody.create(b.toString(), MediaType.get("application/json"))).build();
        try (okhttp3.Response r = Engine.REST.newCall(req).execute()) {
            okhttp3.ResponseBody rb = r.body();
            if (!r.isSuccessful()) {
                String body = rb == null ? "" : rb.string();
                // The error body is shortened so it fits in the one-time toast.
                if (body.length() > 120) body = body.substring(0, 120);
                throw new java.io.IOException(r.code() + " " + body);
            }
            if (rb == null) throw new java.io.IOException("empty response");
            try (InputStream in = rb.byteStream()) { streamWav(in); }
        }
    }

    /** Reads up to count bytes, stopping early only at end of stream; returns the number of bytes read. */
    private static int readFully(InputStream in, byte[] buf, int count) throws java.io.IOException {
        int off = 0;
        while (off < count) { int n = in.read(buf, off, count - off); if (n < 0) break; off += n; }
        return off;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }
    private static int le16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }

    /** Play Soniox's streamed RIFF/WAV straight through an {@link AudioTrack} as it downloads — tens of ms behind the stream instead of waiting for the whole file. */
    private void streamWav(InputStream in) throws Exception {
        // This ends up holding the RIFF header, every chunk and the "data" header itself. Written
        // ahead of the rest of the stream, it forms a complete WAV file.
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();   // every chunk before "data" is kept (MediaPlayer fallback rebuilds from it)
        byte[] riff = new byte[12];
        if (readFully(in, riff, 12) < 12) throw new java.io.IOException("no audio returned");   // truncated RIFF header
        hdr.write(riff);
        int fmt = 1, ch = 1, rate = 24000, bits = 16;
        boolean found = false;
        byte[] head = new byte[8];
        while (readFully(in, head, 8) >= 8) {
            hdr.write(head);
            String id = new String(head, 0, 4, "US-ASCII");
            int sz = le32(head, 4);
            if ("data".equals(id)) { found = true; break; }
            int n = Math.max(0, Math.min(sz, 64 << 10));
            // RIFF chunks are word-aligned, so an odd-sized chunk is followed by one pad byte, and
            // n & 1 reads it too. A size of 2^31 or more reads back negative from le32 and is
            // clamped to 0. Large chunks are capped at 64 KiB.
            byte[] chunk = new byte[n + (n & 1)];
            readFully(in, chunk, chunk.length);   // short at EOF is fine: the track plays what arrived
            hdr.write(chunk);
            // The fmt chunk holds the format tag at 0, channels at 2, sample rate at 4 and bits
            // per sample at 14. Without it, the 24000 Hz mono 16-bit PCM defaults stand.
            if ("fmt ".equals(id) && n >= 16) { fmt = le16(chunk, 0); ch = le16(chunk, 2); rate = le32(chunk, 4); bits = le16(chunk, 14); }
        }
        if (!found) throw new java.io.IOException("no audio data");
        // Only format tag 1 (integer PCM) at 16 bits maps directly onto ENCODING_PCM_16BIT.
        if (fmt != 1 || bits != 16) {
            // not 16-bit PCM: let MediaPlayer decode it after receiving it to a file
            File tmp = new File(ctx.getCacheDir(), "tts.wav");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(hdr.toByteArray());
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) fos.write(b, 0, n);
            }
            playFile(tmp); return;
        }
        int cfg = ch == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBuf = AudioTrack.getMinBufferSize(rate, cfg, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attrs())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(cfg).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(minBuf * 2, rate / 5 * 2 * ch)).build();   // ≥200ms headroom so device hiccups don't underrun
        long wrote = 0;   // bytes written
        try {
            track.play();
            byte[] b = new byte[4096]; int n, carry = 0;
            while ((n = in.read(b, carry, b.length - carry)) > 0) {
                n += carry;                       // a partial frame across reads stays in front of the next one
                // A 16-bit frame is 2 × ch bytes, and only whole frames go to the track. For
                // example, stereo with n = 4095 writes 4092 bytes and carries 3.
                int whole = n - (n % (2 * ch));
                if (whole > 0) { track.write(b, 0, whole); wrote += whole; }
                carry = n - whole;
                if (carry > 0) System.arraycopy(b, whole, b, 0, carry);
            }
            // let the track drain before stop(), bounded by frames written / rate plus 1.5 s headroom
            long frames = wrote / (2L * ch);
            // For example, 48000 frames at 24000 Hz allow 2000 ms of draining plus 1500 ms, so a
            // stalled head position cannot hang the executor.
            long deadline = SystemClock.elapsedRealtime() + 1000L * frames / rate + 1500;
            while (track.getPlaybackHeadPosition() < frames && SystemClock.elapsedRealtime() < deadline) SystemClock.sleep(20);
        } finally {
            try { track.stop(); } catch (Exception ignored) {}
            track.release();
        }
        // This is checked after the finally block, so the track is already released when the
        // caller falls back.
        if (wrote == 0) throw new java.io.IOException("no audio returned");   // an empty stream must fall to the phone's voice instead
    }

    /** Plays a downloaded WAV file through MediaPlayer and waits for it to end. */
    private void playFile(File f) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        CountDownLatch endLatch = new CountDownLatch(1);
        try {
            mp.setAudioAttributes(attrs());
            mp.setDataSource(f.getPath());
            mp.setOnCompletionListener(m -> endLatch.countDown());
            mp.setOnErrorListener((m, what, extra) -> { endLatch.countDown(); return true; });
            mp.prepare();
            int dur = mp.getDuration();   // ms
            mp.start();
            // getDuration can report -1 when the length is unknown, so the wait never drops below
            // 5 s. A completion or an error releases it early.
            endLatch.await(Math.max(5000, dur + 3000), TimeUnit.MILLISECONDS);
        } finally { mp.release(); }
    }

    /** The phone's own speech engine. Returns true if spoken (else the caller may retry with Soniox). */
    private boolean playSystem(String text, String lang) {
        try { sysInit.await(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        if (!sysReady) return false;
        // A negative result here returns false so the caller can try Soniox for this language.
        if (sys.setLanguage(Langs.locale(lang)) < 0) return false;
        CountDownLatch latch = new CountDownLatch(1);
        final String uid = UUID.randomUUID().toString();
        sys.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { latch.countDown(); }
            @Override public void onError(String id) { latch.countDown(); }
        });
        // use the same audio attributes as the other playback paths
        try { sys.setAudioAttributes(attrs()); } catch (Exception ignored) {}
        // apply the configured speech rate
        sys.setSpeechRate((float) Prefs.get(ctx).optDouble("voiceRate", 1.1));
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, comm ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        // QUEUE_FLUSH drops anything the engine still holds. Because playback is serialized on the
        // executor, only this utterance is active.
        int r = sys.speak(text, TextToSpeech.QUEUE_FLUSH, params, uid);
        if (r != TextToSpeech.SUCCESS) return false;
        // bound the wait in case onDone never comes: 120 ms per character plus 3 s, at most a minute
        try { latch.await(Math.min(60_000, 3_000 + (long) text.length() * 120), TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) {}
        return true;
    }

    /** One-shot availability report of the phone's voices for the chosen languages
     *  ("EN ✓   VI ✗"), emitted as "voices". */
    static volatile String voiceInfo = "";
    static void checkVoices(Context ctx) {
        JSONObject p = Prefs.get(ctx);
        ArrayList<String> langs = new ArrayList<>();
        langs.add(Prefs.myLang(p));
        langs.addAll(Prefs.others(p));
        // The one-element array lets the init callback reach the engine it belongs to. That engine
        // is shut down right after its single report; with no engine the report comes from within
        // the constructor, before the slot is set, and there is nothing to shut down.
        final TextToSpeech[] t = new TextToSpeech[1];
        t[0] = new TextToSpeech(ctx.getApplicationContext(), s -> {
            StringBuilder sb = new StringBuilder();
            if (s == TextToSpeech.SUCCESS) for (String l : langs)
                sb.append(l.toUpperCase()).append(t[0].isLanguageAvailable(Langs.locale(l)) >= 0 ? " ✓   " : " ✗   ");
            else sb.append("No text-to-speech engine found");
            voiceInfo = sb.toString().trim();
            Engine.emitStatic("voices", voiceInfo);
            if (t[0] != null) t[0].shutdown();
        });
    }

    /**
     * The engine shutdown is queued behind pending utterances, so they still play. After
     * ex.shutdown, further say calls are rejected by the executor.
     */
    void shutdown() { ex.execute(() -> { try { sys.shutdown(); } catch (Exception ignored) {} }); ex.shutdown(); }
}
