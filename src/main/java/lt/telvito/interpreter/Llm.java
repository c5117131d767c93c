/*
 * Sends chat-completion requests in the OpenAI message format to a configurable base URL and
 * builds translation calls on top of them. Settings come from a JSON object holding aiKey, aiModel
 * and aiBase. chat() builds a chain of models, and once() makes each HTTP call through Engine.REST
 * and returns the first choice's text. translate() and translateBatch() add a fixed interpreter
 * prompt before calling chat(); the batch form asks for JSON that parseJson() extracts. models()
 * lists the ids the key can reach, and langName() turns codes into English names for prompts.
 */
package lt.telvito.interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** OpenAI-shaped chat client + batch JSON translation. */
final class Llm {
    private Llm() {}

    static String base(JSONObject s) {
        String b = s.optString("aiBase", "https://generativelanguage.googleapis.com/v1beta/openai").trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    static boolean configured(JSONObject s) {
        return !s.optString("aiKey", "").trim().isEmpty();
    }

    private static final String TR_SYS =
            "You are a professional interpreter. Translate spoken conversation text "
            + "faithfully and naturally, keeping names, numbers and meaning. The text "
            + "comes from speech recognition and may contain small mistakes: translate "
            + "what was meant. ";

    /** Gemini fallback models, tried in order when the chosen one stays busy or unreachable. */
    private static final String[] GEMINI_BACKUPS = {
        "gemini-flash-lite-latest",
        "gemini-2.5-flash",
        "gemini-2.5-flash-lite",
    };

    /** One chat completion → the model's text, with retries and model fallbacks. */
    static String chat(JSONObject s, String sys, String user, boolean json, int maxTokens)
            throws IOException, JSONException {
        String key = s.optString("aiKey", "").trim();
        if (key.isEmpty()) throw new IOException("Add an AI key in Settings → AI first");
        String model = s.optString("aiModel", "gemini-flash-latest").trim();
        if (model.isEmpty()) model = "gemini-flash-latest";

        // The user's own model first; then Gemini fallbacks when using the Gemini base.
        ArrayList<String> chain = new ArrayList<>();
        // Fallbacks are added only for the default Gemini endpoint, skipping any equal to the
        // chosen model, so a custom base gets a single model.
        chain.add(model);
        String b = base(s);
        if (b.contains("generativelanguage.googleapis.com")) {
            for (String g : GEMINI_BACKUPS) if (!chain.contains(g)) chain.add(g);
        }

        IOException last = null;
        for (int ci = 0; ci < chain.size(); ci++) {
            // 3 tries on the chosen model, 2 on each fallback
            int attempts = (ci == 0) ? 3 : 2;
            for (int a = 0; a < attempts; a++) {
                try {
                    return once(s, key, chain.get(ci), sys, user, json, maxTokens);
                } catch (HttpError e) {
                    last = e;
                    // On the chosen model a 400 or 404 is not busy, so it is thrown straight away,
                    // as is any other non-busy status such as 401.
                    if (ci > 0 && (e.code == 400 || e.code == 404)) break; // bad fallback → next
                    if (!e.busy()) throw last;
                } catch (IOException e) {
                    last = e; // network blip → retry, then next model
                }
                // There is no pause after a model's last attempt. A chosen model that stays busy
                // waits 2 s and then 5 s between its three tries, and each fallback waits 2 s
                // between its two.
                if (a < attempts - 1) {
                    long wait = (a == 0) ? 2000 : 5000;
                    try { Thread.sleep(wait); }
                    catch (InterruptedException ie) { throw new IOException("Interrupted"); }
                }
            }
        }
        // A final busy status is replaced by a message naming how many models were tried; any
        // other last error is rethrown as it was.
        if (last instanceof HttpError && ((HttpError) last).busy()) {
            throw new IOException("The AI service is busy right now (tried "
                    + chain.size() + " model" + (chain.size() > 1 ? "s" : "")
                    + "). Please try again in a minute.");
        }
        throw last != null ? last : new IOException("AI request failed");
    }

    /** Non-2xx reply; carries the status so chat() can decide whether to retry. */
    static final class HttpError extends IOException {
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
        /**
         * Only these statuses lead chat() to retry and move on to fallbacks; any other status ends
         * chat() at once unless it is 400 or 404 on a fallback.
         */
        boolean busy() {
            return code == 429 || code == 500 || code == 502 || code == 503 || code == 504;
        }
    }

    private static String once(JSONObject s, String key, String model, String sys, String user,
                               boolean json, int maxTokens) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("model", model);
        JSONArray m = new JSONArray();
        m.put(new JSONObject().put("role", "system").put("content", sys));
        m.put(new JSONObject().put("role", "user").put("content", user));
        body.put("messages", m);
        body.put("temperature", 0.2);
        // With maxTokens zero or below, no length limit is sent.
        if (maxTokens > 0) body.put("max_tokens", maxTokens);
        if (json) body.put("response_format", new JSONObject().put("type", "json_object"));

        Request req = new Request.Builder()
                .url(base(s) + "/chat/completions")
                .header("Authorization", "Bearer " + key)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        try (Response r = Engine.REST.newCall(req).execute()) {
            ResponseBody rb = r.body();
            // The body is read before the status check so a failure message can include its first
            // 300 characters.
            String text = rb == null ? "" : rb.string();
            if (!r.isSuccessful()) {
                throw new HttpError(r.code(), "HTTP " + r.code()
                        + " " + (text.length() > 300 ? text.substring(0, 300) : text));
            }
            // A JSONException from a malformed body is not caught in chat(), so it ends the call
            // with no retry or fallback.
            JSONArray choices = new JSONObject(text).optJSONArray("choices");
            if (choices == null || choices.length() == 0) throw new IOException("Empty AI reply");
            return choices.getJSONObject(0).optJSONObject("message").optString("content", "");
        }
    }

    /** Lenient JSON fish-out: takes the outermost {...} from the reply. */
    static JSONObject parseJson(String text) throws JSONException {
        // Text before the first '{' and after the last '}' is dropped, such as code fences or a
        // leading sentence.
        int a = text.indexOf('{'), b = text.lastIndexOf('}');
        if (a < 0 || b <= a) throw new JSONException("No JSON in AI reply");
        return new JSONObject(text.substring(a, b + 1));
    }

    /**
     * Which models the configured key can use (GET {base}/models) → a
     * comma-joined id list. On failure throws with the status and the start
     * of the response body.
     */
    static String models(JSONObject s) throws IOException, JSONException {
        String key = s.optString("aiKey", "").trim();
        if (key.isEmpty()) throw new IOException("No AI key saved");
        Request req = new Request.Builder().url(base(s) + "/models")
                .header("Authorization", "Bearer " + key).get().build();
        try (Response r = Engine.REST.newCall(req).execute()) {
            ResponseBody rb = r.body();
            String text = rb == null ? "" : rb.string();
            if (!r.isSuccessful()) {
                throw new IOException("HTTP " + r.code() + " "
                        + (text.length() > 300 ? text.substring(0, 300) : text));
            }
            JSONArray data = new JSONObject(text).optJSONArray("data");
            StringBuilder sb = new StringBuilder();
            // A reply without a "data" array yields an empty string, not an error.
            if (data != null) for (int i = 0; i < data.length(); i++) {
                String id = data.getJSONObject(i).optString("id");
                if (id.startsWith("models/")) id = id.substring("models/".length());
                if (sb.length() > 0) sb.append(", ");
                sb.append(id);
            }
            return sb.toString();
        }
    }

    /** One utterance translation. */
    static String translate(JSONObject s, String text, String from, String to)
            throws IOException, JSONException {
        String sys = TR_SYS
                + "Translate from " + langName(from) + " to " + langName(to) + ". "
                + "Reply with the translation only, nothing else.";
        // A 400-token cap bounds a single utterance; surrounding whitespace is trimmed.
        return chat(s, sys, text, false, 400).trim();
    }

    /**
     * Batch translate transcript lines in one call.
     * @param lines [{from, to, text}] in transcript order; returns texts in the same order.
     */
    static List<String> translateBatch(JSONObject s, JSONArray lines)
            throws IOException, JSONException {
        JSONArray in = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            // Each line carries its index so reply entries are matched back by index, not by
            // position.
            in.put(new JSONObject()
                    .put("i", i)
                    .put("from", langName(l.optString("from")))
                    .put("to", langName(l.optString("to")))
                    .put("text", l.optString("text")));
        }
        String sys = TR_SYS
                + "You get a JSON list of transcript lines in order; use the earlier and "
                + "later lines as context. Translate each line's text from its 'from' language "
                + "into its 'to' language. Reply only with JSON: "
                + "{\"t\":[{\"i\":0,\"text\":\"...\"}]} with one entry per line.";
        String reply = chat(s, sys, in.toString(), true, 8000);
        JSONArray out = parseJson(reply).optJSONArray("t");
        ArrayList<String> result = new ArrayList<>();
        // Pre-filled so the result always has one entry per input line. Missing or out-of-range
        // indices stay empty, and a repeated index keeps the last text: three lines with replies
        // for i 0 and 2 give ["a", "", "c"].
        for (int i = 0; i < lines.length(); i++) result.add("");
        if (out != null) for (int i = 0; i < out.length(); i++) {
            JSONObject o = out.optJSONObject(i);
            if (o == null) continue;
            int idx = o.optInt("i", -1);
            if (idx >= 0 && idx < result.size()) result.set(idx, o.optString("text"));
        }
        return result;
    }

    static String langName(String code) {
        // For example, "lt" becomes "lt-LT" and then "Lithuanian"; an empty display name falls
        // back to the raw code.
        String n = Langs.locale(code).getDisplayLanguage(Locale.ENGLISH);
        return (n == null || n.isEmpty()) ? code : n;
    }
}
