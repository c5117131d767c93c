/*
 * Streams 16 kHz mono 16-bit PCM audio to the Soniox real-time WebSocket and collects the returned
 * tokens. start opens a socket whose first message is the config, send forwards audio chunks, and
 * onMessage splits each token batch into a growing finals list and a replaceable nonfinal buffer,
 * handing new finals to the listener. When the current socket closes, closed either reopens at
 * once with a changed config, ends the session, or reconnects after 1.5 s; an offset per socket
 * keeps timestamps continuous across openings. stop signals end of audio, waits up to six seconds
 * for "finished", then promotes leftover non-final tokens to final.
 */
package lt.telvito.interpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live Soniox streaming session. Reconnects on a dropped link and retries
 * with an adjusted config on model, hint or translation errors. Token times are
 * shifted to milliseconds of all audio sent to this instance.
 */
final class Stt extends WebSocketListener {

    interface Listener {
        void onTokens(Stt self, List<JSONObject> batch);
        void onStatus(Stt self, String status);
        void onError(Stt self, String message);
    }

    /**
     * Overridable through a system property, falling back to the public endpoint.
     */
    static final String URL = System.getProperty("soniox.stt", "wss://stt-rt.soniox.com/transcribe-websocket");

    /**
     * Tried in order; mi advances to the next entry when the server rejects the model, and never
     * wraps back.
     */
    private static final String[] MODELS = { "stt-rt-v5", "stt-rt-v4" };

    private final JSONObject cfg;
    private final String key;
    private final Listener listener;

    private int mi = 0;                   // model fallback cursor (v5 -> v4)
    private volatile boolean retry;       // reopen with a fixed config
    private volatile boolean fatal;
    private volatile boolean running;
    /**
     * Audio bytes accepted by send across all openings; at 16000 samples/s × 2 bytes, 32 bytes
     * equal one millisecond.
     */
    private long sentBytes;

    private WebSocket ws;
    private final ArrayList<JSONObject> finals = new ArrayList<>();
    /**
     * Replaced wholesale by each batch from the current socket, whereas finals only ever grows.
     */
    private ArrayList<JSONObject> nonfinal = new ArrayList<>();   // current opening only
    /**
     * Keyed by socket so that late messages from a superseded socket are still shifted by that
     * socket's own offset.
     */
    private final Map<WebSocket, Long> offsets = new ConcurrentHashMap<>();
    /**
     * Released by a "finished" message or by a close that ends the session; stop waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    Stt(JSONObject cfg, String key, Listener listener) {
        this.cfg = cfg;
        this.key = key;
        this.listener = listener;
    }

    void start() {
        running = true;
        open();
    }

    private synchronized void open() {
        try {
            // Works on a copy so the per-opening fields never land in cfg, which onMessage trims
            // when a hint or translation error forces a retry.
            JSONObject open = new JSONObject(cfg.toString());
            open.put("model", MODELS[mi]);
            open.put("audio_format", "pcm_s16le");
            open.put("sample_rate", 16000);
            open.put("num_channels", 1);
            WebSocket w = Engine.HTTP.newWebSocket(new Request.Builder()
                    .url(URL)
                    .header("Authorization", "Bearer " + key)
                    .build(), this);
            // Example: after 320000 bytes have been sent, tokens from this socket are shifted by
            // 10000 ms.
            offsets.put(w, sentBytes / 32);     // this opening's audio starts here
            ws = w;
            // open and send hold the same lock, so this config is queued before any audio chunk on
            // the new socket.
            w.send(open.toString());
        } catch (JSONException ignored) { }
    }

    /** Audio chunk; dropped when not running. */
    synchronized void send(byte[] buf, int len) {
        if (!running) return;
        // Counted even while no socket is open, so audio dropped during a reconnect still advances
        // the offset of the next opening.
        sentBytes += len;
        WebSocket w = ws;
        if (w != null) w.send(ByteString.of(buf, 0, len));
    }

    @Override public void onOpen(WebSocket w, Response r) {
        // Only the current socket reports status; an older one opening late stays silent.
        if (w == ws) listener.onStatus(this, "ok");
    }

    @Override public void onMessage(WebSocket w, String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        // Errors are classified by words in the message; the three recoverable cases set retry and
        // return, leaving the server's close to reach closed, which reopens with the adjusted
        // model or cfg.
        if (msg.has("error_code") || msg.has("error_message")) {
            String em = msg.optString("error_message", "error " + msg.optString("error_code"));
            String low = em.toLowerCase();
            if (low.contains("model") && mi < MODELS.length - 1) {
                mi++; retry = true; return;
            }
            if (low.contains("hint") && cfg.has("language_hints")) {
                cfg.remove("language_hints"); retry = true; return;
            }
            if ((low.contains("target") || low.contains("translation")) && cfg.has("translation")) {
                cfg.remove("translation"); retry = true;
                listener.onError(this, "translation into this language isn't supported by Soniox, showing the transcript only");
                return;
            }
            // Anything else, or a recoverable error whose fallback is already used up, ends the
            // session when the socket closes.
            fatal = true;
            listener.onError(this, em);
            return;
        }
        JSONArray tk = msg.optJSONArray("tokens");
        if (tk != null) {
            Long stored = offsets.get(w);
            // A socket with no recorded offset is treated as starting at 0.
            long offset = stored == null ? 0 : stored;
            ArrayList<JSONObject> finBatch = new ArrayList<>();
            ArrayList<JSONObject> nfBatch = new ArrayList<>();
            for (int i = 0; i < tk.length(); i++) {
                JSONObject t = tk.optJSONObject(i);
                if (t == null) continue;
                try {
                    // Example: with offset 10000, a token at start_ms 250 becomes 10250.
                    if (t.has("start_ms")) t.put("start_ms", t.getLong("start_ms") + offset);
                    if (t.has("end_ms")) t.put("end_ms", t.getLong("end_ms") + offset);
                } catch (JSONException ignored) { }
                if (t.optBoolean("is_final")) finBatch.add(t);
                else nfBatch.add(t);
            }
            synchronized (this) {
                finals.addAll(finBatch);
                // Finals from any socket are kept, but a stale socket's non-final tokens are
                // ignored.
                if (w == ws) nonfinal = nfBatch;
            }
            if (!finBatch.isEmpty()) listener.onTokens(this, finBatch);
        }
        // Lets a waiting stop continue.
        if (msg.optBoolean("finished")) done.countDown();
    }

    @Override public void onClosing(WebSocket w, int code, String reason) {
        // Echoes the close so the handshake completes and onClosed follows.
        w.close(1000, null);
    }

    @Override public void onClosed(WebSocket w, int code, String reason) {
        closed(w);
    }

    @Override public void onFailure(WebSocket w, Throwable t, Response r) {
        closed(w);
    }

    private void closed(WebSocket w) {
        ArrayList<JSONObject> flush = null;
        synchronized (this) {
            // Closes of superseded sockets are ignored, so they cannot clear the current socket or
            // start another reconnect.
            if (w != ws) return;
            // Pending non-finals are promoted to finals, since the socket that could have
            // finalised them is gone.
            if (!nonfinal.isEmpty()) {
                flush = nonfinal;
                finals.addAll(nonfinal);
                nonfinal = new ArrayList<>();
            }
            ws = null;
        }
        if (flush != null) listener.onTokens(this, flush);
        // Three outcomes: a requested retry reopens at once; a stop or fatal error releases done;
        // any other drop reconnects after a delay.
        if (retry && running) {
            retry = false;
            open();
        } else if (!running || fatal) {
            done.countDown();
        } else {
            listener.onStatus(this, "reconnecting");
            // The delay runs on its own thread so the OkHttp callback is not blocked, and running
            // is rechecked so a stop during the wait cancels the reopen.
            new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
                if (running) open();
            }).start();
        }
    }

    /** Finishing: Soniox sends the final tokens, then "finished"; bounded wait. */
    void stop() {
        WebSocket w;
        synchronized (this) {
            // Cleared under the lock, so send drops every chunk after this point.
            running = false;
            w = ws;
        }
        if (w != null) {
            // An empty text message marks the end of audio, after which the server sends its final
            // tokens and "finished".
            w.send("");
            // Returns on "finished", on a session-ending close, or after six seconds, whichever
            // comes first.
            try { done.await(6, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            w.close(1000, null);
        }
        ArrayList<JSONObject> flush = null;
        synchronized (this) {
            // Whatever non-final tokens remain after the wait are kept as final, so nothing shown
            // live is lost.
            if (!nonfinal.isEmpty()) {
                flush = nonfinal;
                finals.addAll(nonfinal);
                nonfinal = new ArrayList<>();
            }
        }
        if (flush != null) listener.onTokens(this, flush);
    }

    /** Pre-seeds the finals with earlier tokens. */
    synchronized void inherit(List<JSONObject> tokens) {
        // Prepended at index 0, which shifts every index a tokensJson caller has already seen.
        finals.addAll(0, tokens);
    }

    synchronized List<JSONObject> finalsCopy() {
        return new ArrayList<>(finals);
    }

    synchronized List<JSONObject> nonfinalTokens() {
        return new ArrayList<>(nonfinal);
    }

    /** JSON for the live tokens feed: final tokens appended from index,
     *  plus the whole current non-final buffer. */
    synchronized String tokensJson(int fromIndex) {
        JSONArray fin = new JSONArray();
        // Callers pass the total from their previous call: with total 10 last time, fromIndex 10
        // returns only newer finals; a negative index returns all of them.
        for (int i = Math.max(0, fromIndex); i < finals.size(); i++) fin.put(finals.get(i));
        JSONArray nf = new JSONArray();
        for (JSONObject t : nonfinal) nf.put(t);
        // total is the fromIndex to use on the next call.
        return "{\"finals\":" + fin + ",\"nonfinal\":" + nf + ",\"total\":" + finals.size() + "}";
    }

    synchronized JSONArray allTokens() {
        JSONArray out = new JSONArray();
        for (JSONObject t : finals) out.put(t);
        // Finals first, then the current non-final tokens.
        for (JSONObject t : nonfinal) out.put(t);
        return out;
    }
}
