/*
 * Transcribes one saved recording on a background thread: it uploads the audio, creates a job
 * trying two model names in order, polls every three seconds until the job completes, then stores
 * the tokens as kind a and updates the metadata. Progress and outcome go to Engine.sink as txstep
 * events followed by txdone or txerror, the error text being the exception message. Nothing is
 * written locally until the transcript has arrived. The remote job and uploaded file are deleted
 * only after a successful save, and failures during that cleanup are ignored.
 */
package lt.telvito.interpreter;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background transcription of a saved recording's audio via Soniox Async, with
 * optional translation. Events go out through the sink: txstep, txdone, txerror.
 */
final class Transcriber {

    /**
     * Overridable through a system property, falling back to the public endpoint.
     */
    static final String API = System.getProperty("soniox.api", "https://api.soniox.com/v1");
    private static final MediaType JSON = MediaType.get("application/json");

    private Transcriber() { }

    static void start(Context ctx, String id, String translateTo) {
        new Thread(() -> {
            try {
                // The application context keeps the long-running thread from holding on to an
                // Activity.
                run(ctx.getApplicationContext(), id, translateTo);
                // Sent only when run returns normally; any exception becomes txerror instead.
                event("txdone", id, "");
            } catch (Exception e) {
                String m = e.getMessage();
                event("txerror", id, m == null ? e.toString() : m);
            }
        }, "gi-transcribe").start();
    }

    private static void event(String type, String id, String msg) {
        Engine.Sink sink = Engine.sink;
        // With no sink the event is dropped, but the work still goes on.
        if (sink == null) return;
        try {
            JSONObject e = new JSONObject();
            e.put("type", type);
            e.put("id", id);
            e.put("msg", msg);
            sink.event(e);
        } catch (JSONException ignored) { }
    }

    private static void run(Context ctx, String id, String translateTo) throws Exception {
        String key = Prefs.get(ctx).optString("apiKey");
        if (key.isEmpty()) throw new IOException("Add your Soniox API key in Settings first");
        File audio = Store.audioFile(ctx, id);
        // Checked before any network call: a missing key or audio under 1000 bytes fails at once
        // with a message shown through txerror.
        if (!audio.exists() || audio.length() < 1000) throw new IOException("No audio saved for this recording");

        event("txstep", id, "Uploading audio…");
        RequestBody body = RequestBody.create(audio, MediaType.get(Store.audioMime(audio)));
        MultipartBody mp = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", audio.getName(), body)
                .build();
        JSONObject up = call(key, new Request.Builder().url(API + "/files").post(mp));
        String fileId = up.getString("id");

        JSONObject job = null;
        Exception last = null;
        // Moves on to the v4 model only when the error text mentions "model"; any other error
        // stops the loop with job still null, and that error is rethrown below.
        for (String model : new String[] { "stt-async-v5", "stt-async-v4" }) {
            JSONObject cfg = new JSONObject();
            cfg.put("model", model);
            cfg.put("file_id", fileId);
            cfg.put("enable_speaker_diarization", true);
            cfg.put("enable_language_identification", true);
            // Translation is requested only when a target is given and Langs.soniox accepts it;
            // otherwise the job returns the transcript alone.
            if (translateTo != null && !translateTo.isEmpty() && Langs.soniox(translateTo)) {
                cfg.put("translation", new JSONObject().put("type", "one_way").put("target_language", translateTo));
            }
            try {
                job = call(key, new Request.Builder().url(API + "/transcriptions").post(RequestBody.create(cfg.toString(), JSON)));
                break;
            } catch (Exception e) {
                last = e;
                String m = e.getMessage();
                if (m == null || !m.toLowerCase().contains("model")) break;
            }
        }
        if (job == null) throw last != null ? last : new IOException("Could not start transcription");
        String tid = job.getString("id");

        event("txstep", id, "Transcribing… (about a minute per 30 minutes of audio)");
        // Three-hour limit from job start; it is checked after each poll, so a job reported
        // completed on that poll still succeeds.
        long deadline = System.currentTimeMillis() + 3 * 3600_000L;
        while (true) {
            // Sleeps before the first poll, so even a short job takes at least three seconds.
            Thread.sleep(3000);
            JSONObject st = call(key, new Request.Builder().url(API + "/transcriptions/" + tid).get());
            String status = st.optString("status");
            if ("completed".equals(status)) break;
            if ("error".equals(status)) throw new IOException(st.optString("error_message", "Transcription failed"));
            if (System.currentTimeMillis() > deadline) throw new IOException("Transcription timed out");
        }

        JSONObject transcript = call(key, new Request.Builder().url(API + "/transcriptions/" + tid + "/transcript").get());
        JSONArray tokens = transcript.optJSONArray("tokens");
        // Overwrites kind a and removes kinds b and c, leaving the new transcript as this id's
        // only token file.
        Store.saveTokens(ctx, id, "a", tokens == null ? new JSONArray() : tokens);
        Store.tokFile(ctx, id, "b").delete();
        Store.tokFile(ctx, id, "c").delete();

        JSONObject meta = Store.meta(ctx, id);
        if (meta != null) {
            meta.put("transcribed", true);
            // Skipped when the metadata is missing or malformed; the tokens are saved either way.
            meta.remove("trans");
            meta.put("translateTo", translateTo == null ? "" : translateTo);
            Store.saveMeta(ctx, meta);
        }

        // Best-effort cleanup of the server-side job and upload; a failure here does not turn a
        // finished transcription into an error.
        try { call(key, new Request.Builder().url(API + "/transcriptions/" + tid).delete()); }
        catch (Exception ignored) { }
        try { call(key, new Request.Builder().url(API + "/files/" + fileId).delete()); }
        catch (Exception ignored) { }
    }

    private static JSONObject call(String key, Request.Builder req) throws IOException, JSONException {
        req.header("Authorization", "Bearer " + key);
        try (Response r = Engine.REST.newCall(req.build()).execute()) {
            ResponseBody b = r.body();
            String raw = b == null ? "" : b.string();
            // The message carries the status code and at most 200 characters of the body, and the
            // model fallback above searches this text, e.g. "400 …model…".
            if (!r.isSuccessful()) throw new IOException(r.code() + " " + (raw.length() > 200 ? raw.substring(0, 200) : raw));
            // An empty body, as from a DELETE, yields an empty object instead of a parse error.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        }
    }
}
