/*
 * Stand-in for the Soniox services (realtime and async transcription, models, natural voice) and
 * for an OpenAI-shaped AI service, none of which any machine here reaches. One okhttp
 * MockWebServer on loopback, started in-process by the tests and the start with the keys it
 * accepts; every answer is computed from the request, and any other key is refused with 401.
 * No speech recognition or language model runs here: utterances are cut by loudness and named,
 * translations are the text marked with their target language.
 */
package lt.telvito.interpreter.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer extends Dispatcher {
    private final String sonioxKey, aiKey;
    private final MockWebServer server = new MockWebServer();
    /** Uploaded file id → its length in audio (ms). */
    private final Map<String, Long> files = new ConcurrentHashMap<>();
    /** Transcription id → its request. */
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private StandInServer(String sonioxKey, String aiKey) {
        this.sonioxKey = sonioxKey;
        this.aiKey = aiKey;
    }

    /** Starts on a free loopback port and points the app's Soniox addresses at it. */
    public static StandInServer start(String sonioxKey, String aiKey) throws IOException {
        StandInServer s = new StandInServer(sonioxKey, aiKey);
        s.server.setDispatcher(s);
        s.server.start(InetAddress.getLoopbackAddress(), 0);
        String base = "http://127.0.0.1:" + s.server.getPort();
        System.setProperty("soniox.stt", base.replace("http", "ws") + "/transcribe-websocket");
        System.setProperty("soniox.api", base + "/v1");
        System.setProperty("soniox.tts", base + "/tts");
        return s;
    }

    /** The value for the app's aiBase setting. */
    public String aiBase() { return "http://127.0.0.1:" + server.getPort() + "/ai"; }

    @Override public MockResponse dispatch(RecordedRequest r) {
        String path = r.getPath() == null ? "" : r.getPath();
        boolean ai = path.startsWith("/ai/");
        // Any wrong key gets a Soniox-style error_message body, on /ai/ paths too, whereas
        // OpenAI's API puts the message inside an "error" object.
        if (!("Bearer " + (ai ? aiKey : sonioxKey)).equals(r.getHeader("Authorization")))
            return json(401, "{\"error_message\":\"Invalid API key\"}");
        try {
            if (ai) return ai(r.getMethod(), path.substring(3), r.getBody().readUtf8());
            if (path.startsWith("/transcribe-websocket"))
                return new MockResponse().withWebSocketUpgrade(new Realtime());
            if (path.equals("/tts")) return tts(new JSONObject(r.getBody().readUtf8()));
            return soniox(r.getMethod(), path.substring(3), r);
        } catch (JSONException e) {
            return json(400, "{\"error_message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    // ---- Soniox async API (/v1/...)

    private MockResponse soniox(String method, String p, RecordedRequest r) throws JSONException {
        if (p.equals("/models"))
            return json(200, new JSONObject().put("models", new JSONArray()
                    .put(new JSONObject().put("id", "stt-rt-v5")).put(new JSONObject().put("id", "stt-async-v5"))).toString());
        if (p.equals("/files") && "POST".equals(method)) {
            String id = "file-" + ids.incrementAndGet();
            files.put(id, adtsMs(multipartFile(r)));
            return json(201, new JSONObject().put("id", id).toString());
        }
        if (p.equals("/transcriptions") && "POST".equals(method)) {
            JSONObject cfg = new JSONObject(r.getBody().readUtf8());
            if (!files.containsKey(cfg.optString("file_id"))) return json(404, "{\"error_message\":\"file not found\"}");
            String id = "tx-" + ids.incrementAndGet();
            jobs.put(id, cfg);
            return json(201, new JSONObject().put("id", id).put("status", "queued").toString());
        }
        Matcher m = Pattern.compile("/(files|transcriptions)/([^/]+)(/transcript)?").matcher(p);
        if (!m.matches()) return json(404, "{\"error_message\":\"no such endpoint\"}");
        Map<String, ?> store = m.group(1).equals("files") ? files : jobs;
        if (!store.containsKey(m.group(2))) return json(404, "{\"error_message\":\"not found\"}");
        if ("DELETE".equals(method)) { store.remove(m.group(2)); return new MockResponse().setResponseCode(204); }
        JSONObject job = jobs.get(m.group(2));
        // Every job reports completed on its first status request, unlike Soniox's async API,
        // where a transcription is queued and processed before it completes.
        if (m.group(3) == null) return json(200, new JSONObject().put("id", m.group(2)).put("status", "completed").toString());
        return json(200, new JSONObject().put("id", m.group(2)).put("tokens", transcript(job)).toString());
    }

    /** The bytes of the one file part of a multipart upload. */
    private static byte[] multipartFile(RecordedRequest r) {
        String type = r.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = r.getBody().readByteArray();
        String latin = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = latin.indexOf("\r\n\r\n", latin.indexOf(boundary)) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        return java.util.Arrays.copyOfRange(body, start, end);
    }

    /** Audio length of an ADTS stream: 1024 samples a frame at the sample rate of its header. */
    private static long adtsMs(byte[] a) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        long ms = 0;
        for (int i = 0; i + 7 <= a.length; ) {
            if ((a[i] & 0xFF) != 0xFF || (a[i + 1] & 0xF0) != 0xF0) { i++; continue; }
            int len = (a[i + 3] & 3) << 11 | (a[i + 4] & 0xFF) << 3 | (a[i + 5] & 0xFF) >> 5;
            int rate = rates[Math.min(12, (a[i + 2] >> 2) & 0xF)];
            ms += 1024_000L / rate;
            i += Math.max(7, len);
        }
        return ms;
    }

    /** One utterance of about four seconds at a time, speakers taking turns. */
    private JSONArray transcript(JSONObject job) throws JSONException {
        long total = files.getOrDefault(job.optString("file_id"), 0L);
        JSONObject tr = job.optJSONObject("translation");
        JSONArray out = new JSONArray();
        // Builds the async transcript from the stored length alone, one English utterance every 4
        // s, where Soniox would transcribe what the audio says: 9000 ms gives 0–4000, 4000–8000
        // and 8000–9000, and 0 ms gives no tokens.
        for (int n = 0; n * 4000L < total; n++) {
            long a = n * 4000L, b = Math.min(total, a + 4000);
            utterance(out, n, a, b, "en", tr == null ? null : tr.optString("target_language"), true);
        }
        return out;
    }

    /** Appends an utterance's tokens: the original, its translation when asked for, and "<end>". */
    private static void utterance(JSONArray out, int n, long a, long b, String lang, String target, boolean fin)
            throws JSONException {
        String text = (n == 0 ? "" : " ") + "Utterance " + (n + 1) + ", "
                + String.format(java.util.Locale.ROOT, "%.1f", (b - a) / 1000.0) + " s.";
        out.put(new JSONObject().put("text", text).put("start_ms", a).put("end_ms", b)
                .put("speaker", String.valueOf(n % 2 + 1)).put("language", lang).put("is_final", fin)
                .put("translation_status", target == null ? "none" : "original"));
        if (target != null && !target.equals(lang))
            out.put(new JSONObject().put("text", text.replace("Utterance", "[" + target + "] Utterance")).put("language", target)
                    .put("source_language", lang).put("translation_status", "translation").put("is_final", fin));
        if (fin) out.put(new JSONObject().put("text", "<end>").put("is_final", true));
    }

    /** Realtime transcription: the config message, 16 kHz PCM, then the empty message. */
    private static final class Realtime extends WebSocketListener {
        private static final int FRAME = 3200; // 100 ms
        private JSONArray hints;
        private String target;
        private final Buffer pcm = new Buffer();
        private long ms;            // audio read so far
        private long speechFrom = -1, lastLoud;
        private int utterances;

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                if (hints == null) {
                    JSONObject cfg = new JSONObject(text);
                    hints = cfg.optJSONArray("language_hints");
                    if (hints == null) hints = new JSONArray().put("en");
                    JSONObject tr = cfg.optJSONObject("translation");
                    target = tr == null ? null : tr.optString("target_language");
                } else if (text.isEmpty()) {
                    JSONArray rest = new JSONArray();
                    if (speechFrom >= 0) close(rest, lastLoud);
                    ws.send(new JSONObject().put("tokens", rest).toString());
                    ws.send("{\"finished\":true}");
                    ws.close(1000, null);
                }
            } catch (JSONException e) {
                ws.send("{\"error_code\":400,\"error_message\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        }

        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            pcm.write(bytes);
            try {
                while (pcm.size() >= FRAME) {
                    byte[] f = pcm.readByteArray(FRAME);
                    int peak = 0;
                    for (int i = 0; i + 1 < f.length; i += 2)
                        peak = Math.max(peak, Math.abs((short) ((f[i] & 0xFF) | (f[i + 1] << 8))));
                    ms += 100;
                    JSONArray tokens = new JSONArray();
                    if (peak > 3000) {
                        if (speechFrom < 0) speechFrom = ms - 100;
                        lastLoud = ms;
                        utterance(tokens, utterances, speechFrom, ms, lang(), target, false);
                    } else if (speechFrom >= 0 && ms - lastLoud >= 500) {
                        close(tokens, lastLoud);
                    }
                    if (tokens.length() > 0) ws.send(new JSONObject().put("tokens", tokens).toString());
                }
            } catch (JSONException | java.io.EOFException ignored) { }
        }

        private String lang() { return hints.optString(utterances % hints.length(), "en"); }

        private void close(JSONArray tokens, long end) throws JSONException {
            utterance(tokens, utterances, speechFrom, end, lang(), target, true);
            utterances++;
            speechFrom = -1;
        }
    }

    // ---- Natural voice

    /** 16-bit mono PCM WAV at 24 kHz, 60 ms of tone a character. */
    private static MockResponse tts(JSONObject req) {
        // Answers with a 220 Hz tone of 60 ms a character instead of speech: "Hello" gives 5 ×
        // 1440 = 7200 samples, 300 ms of audio.
        int rate = 24000, samples = req.optString("text").length() * rate * 60 / 1000;
        Buffer b = new Buffer();
        b.writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ").writeIntLe(16)
                .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2).writeShortLe(2).writeShortLe(16)
                .writeUtf8("data").writeIntLe(samples * 2);
        for (int i = 0; i < samples; i++) b.writeShortLe((int) (4000 * Math.sin(i * 2 * Math.PI * 220 / rate)));
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(b);
    }

    // ---- OpenAI-shaped AI service (/ai/...)

    private MockResponse ai(String method, String p, String body) throws JSONException {
        if (p.equals("/models") && "GET".equals(method))
            return json(200, new JSONObject().put("data", new JSONArray()
                    .put(new JSONObject().put("id", "models/stand-in-chat"))
                    .put(new JSONObject().put("id", "stand-in-mini"))).toString());
        if (!p.equals("/chat/completions")) return json(404, "{\"error\":{\"message\":\"no such endpoint\"}}");
        JSONObject req = new JSONObject(body);
        JSONArray msgs = req.getJSONArray("messages");
        // Unlike OpenAI's API, which takes any sequence of messages, this reads the first as the
        // system prompt and the second as the user's; with fewer than two, getJSONObject throws
        // and the request gets a 400.
        String sys = msgs.getJSONObject(0).optString("content"), user = msgs.getJSONObject(1).optString("content");
        String content;
        // The reply is chosen by what the system prompt contains, and the first match wins: batch
        // JSON, then "summarise", then an insights shape, then a "Translate from X to Y."
        // sentence, else the user text unchanged.
        if (sys.contains("{\"t\":[")) content = batch(new JSONArray(user));
        else if (sys.contains("summarise")) content = summary(user);
        else if (sys.contains("{\"insights\":")) content = insights(user, sys.contains("Definer:"));
        else {
            Matcher m = Pattern.compile("Translate from (.+?) to (.+?)\\.").matcher(sys);
            content = m.find() ? "[" + m.group(2) + "] " + user : user;
        }
        // The body carries only model and choices, without the id, created time, usage and
        // finish_reason that OpenAI's chat completions return.
        return json(200, new JSONObject().put("model", req.optString("model")).put("choices", new JSONArray()
                .put(new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", content))))
                .toString());
    }

    private static String batch(JSONArray lines) throws JSONException {
        JSONArray t = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            t.put(new JSONObject().put("i", l.optInt("i", i)).put("text", "[" + l.optString("to") + "] " + l.optString("text")));
        }
        return new JSONObject().put("t", t).toString();
    }

    /** The transcript's lines, without their "[mm:ss] Speaker:" heads. */
    private static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        for (String l : text.split("\n")) {
            l = l.replaceFirst("^\\[\\d+:\\d+\\] [^:]*: ", "").trim();
            if (!l.isEmpty()) out.add(l);
        }
        return out;
    }

    private static String summary(String transcript) throws JSONException {
        List<String> lines = lines(transcript);
        JSONArray points = new JSONArray(), decisions = new JSONArray(), actions = new JSONArray(), questions = new JSONArray();
        for (String l : lines) {
            if (points.length() < 5) points.put(l);
            String low = l.toLowerCase(java.util.Locale.ROOT);
            if (low.contains("decid") || low.contains("agree")) decisions.put(l);
            if (low.contains(" will ")) actions.put(new JSONObject().put("who", l.split(" ")[0]).put("what", l).put("when", ""));
            if (l.endsWith("?")) questions.put(l);
        }
        String first = lines.isEmpty() ? "" : lines.get(0);
        return new JSONObject().put("title", first.length() > 40 ? first.substring(0, 40) : first)
                .put("summary", String.join(" ", lines.subList(0, Math.min(3, lines.size()))))
                .put("key_points", points).put("decisions", decisions).put("action_items", actions)
                .put("open_questions", questions).toString();
    }

    /** An answer to the latest question, else a long word of the latest line defined, when not given before. */
    private static String insights(String user, boolean define) throws JSONException {
        int at = user.indexOf("Latest part of the conversation:");
        String earlier = at < 0 ? "" : user.substring(0, at);
        JSONArray list = new JSONArray();
        List<String> lines = lines(at < 0 ? user : user.substring(at + 32));
        for (int i = lines.size() - 1; i >= 0 && list.length() == 0; i--) {
            String q = lines.get(i), title = q.length() > 40 ? q.substring(0, 40) : q;
            if (q.endsWith("?") && !earlier.contains(title))
                list.put(new JSONObject().put("agent", "QuestionAnswerer").put("title", title).put("text", "Asked: " + q));
        }
        if (list.length() == 0 && define && !lines.isEmpty())
            for (String w : lines.get(lines.size() - 1).split("\\W+"))
                if (w.length() >= 9 && !earlier.contains("- " + w + "\n")) {
                    list.put(new JSONObject().put("agent", "Definer").put("title", w).put("text", "\"" + w + "\" was mentioned."));
                    break;
                }
        return new JSONObject().put("insights", list).toString();
    }
}
