/*
 * Hosts the app's whole interface as a bundled web page in a WebView and gives that page a native
 * bridge. The page is served from the APK's assets through WebViewAssetLoader, and it calls the
 * Bridge methods as window.Native. Through the bridge it starts and stops sessions, reads their
 * state, plays recordings, manages stored items, backs up and restores, checks keys, and runs
 * summaries and translations. Slow bridge work runs on its own threads and reports back through
 * Engine.emitStatic or Engine.emitTx. Those events reach the page through Engine.sink, which this
 * activity points at window.onNative. Restores go out as picker intents tagged REQ_TREE or REQ_ZIP
 * and come back in onActivityResult.
 */
package lt.telvito.interpreter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Set to null in onDestroy; the sink lambda checks it, so events that arrive after teardown
     * are dropped instead of reaching a destroyed view.
     */
    private WebView web;
    /**
     * One MediaPlayer exists at a time. playId holds the recording id it was prepared for, so
     * play() can tell whether to reuse it (resume or seek) or replace it.
     */
    private MediaPlayer player; private String playId;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFF0B0D12);
        getWindow().setNavigationBarColor(0xFF10131A);
        // The WebView is built in code and becomes the entire content view, so the page draws all
        // of the interface.
        web = new WebView(this);
        web.setBackgroundColor(0xFF0B0D12);
        setContentView(web);

        WebSettings s = web.getSettings();
        // The page needs JavaScript and DOM storage, and the gesture flag lets it start audio
        // without a user tap.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        web.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                                                                        WebResourceRequest r){
                // Every request is offered to the loader. It returns null for URLs it does not
                // handle, and the WebView then fetches those itself.
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                android.net.Uri u = r.getUrl();
                // Returning false keeps links on the asset host inside the WebView. Any other host
                // goes to an outside app through ACTION_VIEW.
                if ("appassets.androidplatform.net".equals(u.getHost())) return false;
                try {
                    // If no app can open the link, the exception is swallowed and the tap does
                    // nothing; the WebView still does not navigate.
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {}
                return true; // never navigate the WebView off to the outside web
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // Exposes a Bridge instance to the page as window.Native; only methods marked
        // @JavascriptInterface are callable from script.
        web.addJavascriptInterface(new Bridge(), "Native");

        // Background code hands JSON text to this sink, and the lambda moves to the UI thread
        // because evaluateJavascript must run there. The text is spliced in as a literal argument,
        // so it has to be a valid script expression. A payload P becomes
        // window.onNative&&window.onNative(P), and the && guard makes the call a no-op until the
        // page defines onNative.
        Engine.sink = json -> runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript(
                "window.onNative&&window.onNative(" + json + ")", null);
        });
        // The page is loaded only after the client, the bridge and the sink are in place, so its
        // first calls find them ready.
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        // At launch only the microphone and notification permissions are requested; the Bluetooth
        // permission waits until start() needs it.
        askPermissions(false);

        Mirror.init(this);
    }

    /**
     * The request codes link each picker result back to its origin: restoreFolder uses REQ_TREE
     * and restoreZip uses REQ_ZIP.
     */
    private static final int REQ_TREE = 41, REQ_ZIP = 42;

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Results for any other request code are not for the restore flow and are left to the
        // superclass alone.
        if (req != REQ_TREE && req != REQ_ZIP) return;
        // A cancelled picker, or one that returns no URI, is reported to the page as nothing
        // restored.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            Engine.emitStatic("restore", "Nothing restored."); return;
        }
        final android.net.Uri u = data.getData();
        if (req == REQ_TREE) {
            // Only the folder grant is made persistable, so access to the tree outlives this
            // result. If the provider refuses, the restore still goes ahead with the temporary
            // grant.
            try { getContentResolver().takePersistableUriPermission(u,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) {}
        }
        Engine.emitStatic("restore", "Restoring…");
        // The restore runs on its own thread so the UI thread is not blocked. n is the count
        // Mirror reports; with zero, the message says everything in the source was already
        // present.
        new Thread(() -> {
            try {
                int n = req == REQ_TREE ? Mirror.restoreFromTree(u) : Mirror.restoreFromZip(u);
                Engine.emitStatic("restore", n > 0 ? "Restored " + n + " recording(s)."
                    : "Everything in that " + (req == REQ_TREE ? "folder" : "backup") + " is already in the app.");
            } catch (Exception e) {
                // Any failure, including one from Mirror, becomes a "restore" event carrying the
                // exception message.
                Engine.emitStatic("restore", "Restore failed: " + e.getMessage());
            }
        }, "gi-restore").start();
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one dialog; when the list
     * is empty no dialog appears. POST_NOTIFICATIONS is a runtime permission only from API 33, and
     * BLUETOOTH_CONNECT only from API 31. BLUETOOTH_CONNECT is added only when recovery is true.
     * The result is not awaited; start() instead tells the user to press Start again.
     */
    private void askPermissions(boolean recovery) {
        java.util.List<String> want = new java.util.ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        // needed for a Bluetooth headset mic
        if (recovery && Build.VERSION.SDK_INT >= 31 && checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (!want.isEmpty()) requestPermissions(want.toArray(new String[0]), 1);
    }

    // The page returns true when it handled back itself; otherwise the app is minimised.
    @Override public void onBackPressed() {
        // The callback receives the script's value as JSON text, so only a boolean true arrives as
        // "true". false, undefined (delivered as "null") or a page that has not loaded all
        // minimise the task instead of finishing the activity, which keeps the WebView and any
        // session alive.
        web.evaluateJavascript("window.onBack?window.onBack():false",
            v -> { if (!"true".equals(v)) moveTaskToBack(true); });
    }

    @Override protected void onDestroy() {
        // The sink is cleared first so background events arriving during teardown are not sent to
        // the WebView being destroyed.
        Engine.sink = null;
        // Releasing the player frees its native resources; the field is set to null so later
        // bridge calls see no player.
        if (player != null) { player.release(); player=null; }
        if (testTts != null) testTts.shutdown();
        if (web != null) web.destroy();
        web = null;
        super.onDestroy();
    }

    /**
     * Created lazily by testVoice or testVoiceWith for voice previews, then reused; it is shut
     * down in onDestroy.
     */
    private Tts testTts;

    /**
     * Passes each list entry through Langs.code before comparing with code, so entries written in
     * another form can still match. A null list counts as no match. code itself must not be null.
     */
    private static boolean containsLang(java.util.List<String> set, String code) {
        if (set == null) return false;
        for (String s : set) if (code.equals(Langs.code(s))) return true;
        return false;
    }

    /**
     * The authority string must match a FileProvider the app declares, and the file must lie under
     * a path that provider exposes; otherwise getUriForFile throws. The read grant lets the chosen
     * app open the content URI. The chooser starts on the UI thread because callers include
     * background threads such as the backup thread.
     */
    private void share(java.io.File f, String mime) {
        android.net.Uri u = androidx.core.content.FileProvider.getUriForFile(
            this, "lt.telvito.interpreter.files", f);
        android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType(mime).putExtra(android.content.Intent.EXTRA_STREAM, u)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        runOnUiThread(() -> startActivity(android.content.Intent.createChooser(it, "Share")));
    }

    /**
     * An inner, non-static class, so its methods can reach the activity's fields and its context
     * as MainActivity.this.
     */
    private class Bridge {

        @JavascriptInterface
        public String start(String optionsJson) {
            try {
                Sess cur = Engine.cur;
                if (cur != null && cur.isActive()) return "Already recording";
                JSONObject o = new JSONObject(optionsJson);
                // The saved mic setting "bt" means the Bluetooth mic was chosen, which brings in
                // the extra permission check below.
                boolean wantBt = "bt".equals(Prefs.get(MainActivity.this).optString("mic"));
                // The microphone permission is always required. BLUETOOTH_CONNECT is also required
                // only when the Bluetooth mic is chosen and the API is 31 or higher, since below
                // 31 it is not a runtime permission.
                boolean ok = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                    && (!wantBt || Build.VERSION.SDK_INT < 31 || checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
                if (!ok) {
                    // Ask again now (with the Bluetooth permission if the glasses mic is selected).
                    runOnUiThread(() -> askPermissions(wantBt));
                    return "Allow the microphone (and nearby devices for the glasses mic), "
                        + "then press Start again";
                }
                Engine e = new Engine(MainActivity.this, o);
                // A mode that needs a key, with an empty saved key, stops here before any session
                // is published.
                if (e.needsKey() && e.apiKey().isEmpty())
                    return "Add your Soniox API key in Settings first, or use Free mode";
                // Only live sessions with a custom direction are checked. A "from" language of
                // "auto" is treated as empty and skipped, and "to" defaults to "en". If
                // Langs.soniox rejects either code, that language's English display name starts
                // the refusal message. The target is checked first.
                if ("live".equals(o.optString("kind")) && e.s.optBoolean("customDir")) {
                    String f = e.s.optString("fromLang", "auto"), t = e.s.optString("toLang", "en");
                    if ("auto".equals(f)) f = "";
                    if (!t.isEmpty() && !Langs.soniox(t))
                        return Langs.locale(t).getDisplayLanguage(java.util.Locale.ENGLISH)
                            + " works only in Free mode. Switch to Free, or choose another language.";
                    if (!f.isEmpty() && !Langs.soniox(f))
                        return Langs.locale(f).getDisplayLanguage(java.util.Locale.ENGLISH)
                            + " works only in Free mode. Switch to Free, or choose another language.";
                }
                // The session is published before the service is started, so anything that reads
                // Engine.cur from then on sees the new session.
                Engine.cur = e;
                startForegroundService(new android.content.Intent(MainActivity.this, RecService.class));
                return "";
            } catch (Exception ex) { return "Could not start: " + ex.getMessage(); }
        }
        @JavascriptInterface public void stop() {
            Sess cur = Engine.cur;
            // stop runs on a fresh thread so the bridge call returns at once, whatever stop() has
            // to wait for.
            if (cur != null) new Thread(cur::stop).start();
        }
        @JavascriptInterface public String state() {
            Sess cur = Engine.cur;
            // With no session the page gets a fixed not-running object instead of null.
            return cur == null ? "{\"running\":false}" : cur.stateJson();
        }
        @JavascriptInterface public String tokens(String which, int from) {
            Sess cur = Engine.cur;
            // With no session the page gets empty token lists and a total of 0, so it can render
            // without a special case.
            return cur == null ? "{\"finals\":[],\"nonfinal\":[],\"total\":0}"
                : cur.tokensJson(which, from);
        }
        @JavascriptInterface public void setSide(String side) {
            Sess cur = Engine.cur; if (cur != null) cur.setSide(side);
        }
        @JavascriptInterface public void keepScreen(final boolean on) {
            // Window flags may only be changed on the UI thread; the flag keeps the display on
            // while this window is visible.
            runOnUiThread(() -> { if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                  else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        }
        @JavascriptInterface public String voices() { return Tts.voiceInfo; }
        @JavascriptInterface public void checkVoices() {
            Tts.checkVoices(MainActivity.this);
        }
        @JavascriptInterface public void addNote(String text) {
            Sess cur = Engine.cur;
            // Notes and repeatLast need the concrete Engine type, so another Sess type, or a
            // session that is not active, ignores the call.
            if (cur instanceof Engine && cur.isActive()) ((Engine) cur).addNote(text);
        }
        /** Creates a note session directly. */
        @JavascriptInterface public String createNote(String title, String text) {
            try {
                // The id is "n" followed by the current milliseconds, and it is also the value
                // returned to the page. On a JSON error the method returns "".
                String id = "n" + System.currentTimeMillis();
                JSONObject m = new JSONObject();
                m.put("id", id);
                m.put("kind", "note");
                // A null or blank title becomes "Note", and any other title is stored trimmed; a
                // null text is stored as "".
                m.put("title", title == null || title.trim().isEmpty() ? "Note" : title.trim());
                m.put("startedAt", System.currentTimeMillis());
                // A note has no audio, so it starts with zero duration and with empty speakers and
                // notes, the same fields other sessions carry.
                m.put("durationMs", 0);
                m.put("text", text == null ? "" : text);
                m.put("speakers", new JSONObject());
                m.put("notes", new JSONArray());
                Store.saveMeta(MainActivity.this, m);
                return id;
            } catch (org.json.JSONException e) { return ""; }
        }
        /** Runs an AI summary over a transcript; emits sumdone/sumerror per id. */
        @JavascriptInterface public void summarize(String id, String lang, String transcript) {
            new Thread(() -> {
                try {
                    JSONObject o = Prefs.get(MainActivity.this);
                    String ln = Llm.langName(lang);
                    // Long sessions are cut to their first part.
                    String t = transcript.length() > 400000
                        ? transcript.substring(0, 400000) : transcript;
                    String sys = "You summarise meetings and conversations from a transcript (it may"
                        + " mix languages and contain recognition mistakes). Write everything in "
                        + ln + ". Be concrete: names, numbers, dates. Reply only with JSON:"
                        + " {\"title\":\"short title\",\"summary\":\"3-6 sentences\","
                        + "\"key_points\":[\"...\"],\"decisions\":[\"...\"],"
                        + "\"action_items\":[{\"who\":\"\",\"what\":\"\",\"when\":\"\"}],"
                        + "\"open_questions\":[\"...\"]}. Use empty lists when there is nothing.";
                    // The system prompt asks for one JSON object. The parsed reply is stamped with
                    // the requested lang and the time it was made.
                    JSONObject s = Llm.parseJson(Llm.chat(o, sys, t, true, 4000));
                    s.put("lang", lang);
                    s.put("at", System.currentTimeMillis());
                    JSONObject m = Store.meta(MainActivity.this, id);
                    // The summary is stored inside the recording's metadata when that exists, but
                    // sumdone is emitted either way, so the page still shows a summary for an id
                    // without metadata.
                    if (m != null) { m.put("summary", s); Store.saveMeta(MainActivity.this, m); }
                    Engine.emitTx("sumdone", id, s.toString());
                } catch (Exception e) {
                    // Some exceptions have no message, so the exception's toString is sent instead
                    // and the page never gets a null.
                    Engine.emitTx("sumerror", id, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }, "gi-summary").start();
        }
        @JavascriptInterface public void aiCheck() {
            new Thread(() -> {
                try {
                    JSONObject o = Prefs.get(MainActivity.this);
                    String models = Llm.models(o);
                    // The model list is shown only up to 600 characters, with an ellipsis added
                    // when it was cut.
                    Engine.emitStatic("aicheck", "OK: the key works. Models: "
                        + (models.length() > 600 ? models.substring(0, 600) + "…" : models));
                } catch (Exception e) {
                    Engine.emitStatic("aicheck", "Problem: " + e.getMessage());
                }
            }).start();
        }
        /** Reports the state of the on-device speech models for every offline language,
         *  first asking for their download when requested. */
        @JavascriptInterface public void offlinePacks(final boolean download) {
            // SpeechRecognizer must be created and used on the main thread, and its completion
            // callbacks are delivered there too through getMainExecutor().
            runOnUiThread(() -> {
                // Model checks and downloads need API 33. Below that, or when the phone offers no
                // on-device recognizer to apps, one explanatory event is sent instead.
                if (Build.VERSION.SDK_INT < 33 || !android.speech.SpeechRecognizer
                        .isOnDeviceRecognitionAvailable(MainActivity.this)) {
                    Engine.emitStatic("packs", "This phone has no on-device speech recognition that apps can use."); return;
                }
                java.util.List<String> langs = Prefs.offlineLangs(Prefs.get(MainActivity.this));
                final StringBuilder out = new StringBuilder();
                // The count lives in a one-element array so the callbacks can decrement it. Each
                // language sends exactly one result or one error, and the combined "packs" event
                // goes out only after the last one.
                final int[] left = {langs.size()};
                for (String c : langs) {
                    android.speech.SpeechRecognizer sr = android.speech.SpeechRecognizer
                        .createOnDeviceSpeechRecognizer(MainActivity.this);
                    android.content.Intent it = new android.content.Intent(
                        android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Langs.tag turns the stored code into the language extra the recognizer
                    // expects for this language.
                    it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, Langs.tag(c));
                    if (download) {
                        // When asked, a model download is requested before the check, so the check
                        // may already report the language as downloading.
                        try { sr.triggerModelDownload(it); } catch (Exception ignored) {}
                    }
                    sr.checkRecognitionSupport(it, getMainExecutor(),
                        new android.speech.RecognitionSupportCallback() {
                        @Override public void onSupportResult(android.speech.RecognitionSupport s) {
                            // The order of precedence is installed, then downloading, then
                            // available, then not offered. For example, a language that is both
                            // pending and supported shows as downloading. Entries appear in
                            // callback order, which can differ from list order.
                            boolean ok = containsLang(s.getInstalledOnDeviceLanguages(), c);
                            boolean dl = containsLang(s.getPendingOnDeviceLanguages(), c);
                            boolean av = containsLang(s.getSupportedOnDeviceLanguages(), c);
                            out.append(c.toUpperCase())
                               .append(ok ? " ✓ installed" : dl ? " ⏳ downloading"
                                    : av ? " ⬇ available" : " ✗ not offered").append("   ");
                            done();
                        }
                        @Override public void onError(int err) {
                            // An error still counts toward completion, so one failing language
                            // cannot block the combined report; it shows as "?".
                            out.append(c.toUpperCase()).append(" ? ").append("   "); done();
                        }
                        // Each recognizer is destroyed as soon as it has answered.
                        private void done() { sr.destroy();
                            if (--left[0] == 0) Engine.emitStatic("packs", out.toString().trim()); }
                    });
                }
            });
        }
        /** Downloads offline translation models for every offline language — both
         *  directions with the user's main language. */
        @JavascriptInterface public void downloadTranslators() {
            new Thread(() -> {
                JSONObject o = Prefs.get(MainActivity.this);
                String home = Prefs.myLang(o);
                java.util.List<String> langs = Prefs.offlineLangs(o);
                StringBuilder out = new StringBuilder(); int done = 0;
                for (String c : langs) {
                    // The main language needs no model with itself, so it is skipped.
                    if (c.equals(home)) continue;
                    done++;
                    // With langs [en, de, fr] and home en, the progress reads "Downloading DE
                    // (1/2)…", then "FR (2/2)…" followed by the results so far.
                    Engine.emitStatic("trpacks", "Downloading " + c.toUpperCase()
                        + " (" + done + "/" + (langs.size() - 1) + ")… " + out);
                    boolean ok = true;
                    // Both directions, foreign to home and home to foreign, are fetched, and the
                    // language counts as ready only if both downloads succeed.
                    for (String[] dir : new String[][]{{c, home}, {home, c}}) {
                        com.google.mlkit.nl.translate.Translator t = null;
                        try {
                            t = com.google.mlkit.nl.translate.Translation.getClient(
                                new com.google.mlkit.nl.translate.TranslatorOptions.Builder()
                                    .setSourceLanguage(dir[0]).setTargetLanguage(dir[1]).build());
                            com.google.android.gms.tasks.Tasks.await(t.downloadModelIfNeeded(
                                new com.google.mlkit.common.model.DownloadConditions.Builder().build()));
                        } catch (Exception e) { ok = false; }
                        finally { if (t != null) try { t.close(); } catch (Exception ignored) {} }
                    }
                    out.append(c.toUpperCase()).append(ok ? " ✓  " : " ✗  ");
                }
                Engine.emitStatic("trpacks", "Offline translation ready: " + out.toString().trim()
                    + " (with " + home.toUpperCase() + ")");
            }, "gi-trpacks").start();
        }
        @JavascriptInterface public String diagnostics() {
            String v = version();
            JSONObject s = Prefs.get(MainActivity.this);
            StringBuilder sb = new StringBuilder();
            // The first line gives the app version, the Android API level and the device; the
            // second gives the mic, mode and recognizer settings with their defaults.
            sb.append("Glass Interpreter ").append(v).append(" · Android ").append(Build.VERSION.SDK_INT)
              .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
            sb.append("mic: ").append(s.optString("mic")).append(" · mode: ")
              .append(s.optString("liveMode","soniox")).append(" · recognizer: ")
              .append(s.optString("recognizer","google")).append('\n');
            // After the glasses audio details comes a blank line and then Engine's log text, so
            // the report can be pasted as a single block.
            sb.append("glasses: ").append(audioInfo()).append("\n\n")
              .append(Engine.logText());
            return sb.toString();
        }
        @JavascriptInterface public String storageSummary() { return Store.summary(MainActivity.this); }
        /** Packs every recording into one file and hands it to the share sheet. */
        @JavascriptInterface public void backupAll() {
            new Thread(() -> {
                try {
                    Engine.emitStatic("backup", "Packing your recordings…");
                    java.io.File z = Store.backupZip(MainActivity.this);
                    // Integer division gives whole megabytes, so 5.8 MB shows as 5 and anything
                    // under 1 MB shows as 0.
                    Engine.emitStatic("backup", "Backup ready (" + (z.length() / (1024 * 1024))
                        + " MB). Choose where to save it.");
                    // share moves to the UI thread by itself, so it can be called directly from
                    // this backup thread.
                    share(z, "application/zip");
                } catch (Exception e) { Engine.emitStatic("backup", "Backup failed: " + e.getMessage()); }
            }, "gi-backup").start();
        }
        /** Saves a text file and opens the share sheet. */
        @JavascriptInterface public void shareText(String name, String body) {
            try {
                // Files go into the share folder under the cache directory, and a file with the
                // same name is overwritten. Any failure, such as an unwritable name, is dropped
                // without a message.
                java.io.File dir = new java.io.File(getCacheDir(), "share");
                dir.mkdirs();
                java.io.File f = new java.io.File(dir, name);
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) {
                    os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                share(f, "text/plain");
            } catch (Exception ignored) {}
        }
        /** Shares the recording's audio file. */
        @JavascriptInterface public void shareAudio(String id) {
            java.io.File a = Store.audioFile(MainActivity.this, id);
            // Nothing happens if the recording has no audio file; otherwise the MIME type comes
            // from Store.audioMime for that file.
            if (a.exists()) share(a, Store.audioMime(a));
        }
        @JavascriptInterface public void batteryOpt() {
            // Ask Android not to kill us in the background.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The app first asks for the direct exemption dialog. If no activity handles that
            // intent, it opens the general battery optimisation list instead.
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                try { startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:" + getPackageName()))); }
                catch (Exception e) {
                    startActivity(new android.content.Intent(
                        android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            } else Engine.emitStatic("toast", "Background use is already allowed");
        }
        @JavascriptInterface public void checkKey() {
            new Thread(() -> {
                // The key is trimmed first, so stray spaces from pasting do not cause a false
                // refusal.
                String key = Prefs.get(MainActivity.this).optString("apiKey").trim();
                if (key.isEmpty()) {
                    Engine.emitStatic("keycheck", "No key saved. Paste it, then tap outside the box."); return;
                }
                // The key is tested by listing models with a Bearer header. The call runs on its
                // own thread because execute() blocks until the network answers.
                Request r = new Request.Builder().url(Transcriber.API + "/models")
                    .header("Authorization", "Bearer " + key).get().build();
                // try-with-resources closes the response, including its body, on every path.
                try (Response resp = Engine.REST.newCall(r).execute()) {
                    String body = resp.body() == null ? "" : resp.body().string();
                    if (resp.isSuccessful())
                        Engine.emitStatic("keycheck", "OK: the key works ("
                            + key.length() + " characters, starts with " + key.substring(0, Math.min(9, key.length())) + "…)");
                    else
                        Engine.emitStatic("keycheck", "Soniox refused the key: HTTP "
                            + resp.code() + " " + (body.length() > 300 ? body.substring(0, 300) : body));
                } catch (Exception e) {
                    Engine.emitStatic("keycheck", "Could not reach Soniox: " + e);
                }
            }).start();
        }
        @JavascriptInterface public String version() {
            // Returns the installed versionName, or "" if the package lookup fails.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        @JavascriptInterface public String play(String id, int seekMs) {
            try {
                // The player is reused when the same recording is already loaded. Otherwise the
                // old player is released and a new one is prepared synchronously from the
                // recording's audio file before playId is updated.
                if (player == null || !id.equals(playId)) {
                    if (player != null) player.release();
                    player = new MediaPlayer();
                    player.setDataSource(Store.audioFile(MainActivity.this, id).getPath());
                    player.prepare(); playId = id;
                }
                // A negative seekMs means play from the current position, which allows plain
                // resume after pause().
                if (seekMs >= 0) player.seekTo(seekMs);
                player.start();
                return "";
            } catch (Exception e) {
                // On any failure both fields are cleared, so the next call rebuilds the player
                // instead of reusing a broken one.
                if (player != null) player.release();
                player = null; playId = null;
                return "Could not play: " + e.getMessage();
            }
        }
        @JavascriptInterface public void pause() {
            // pause() is only called while playing, so the player stays in a state where pause is
            // allowed.
            if (player != null && player.isPlaying()) player.pause();
        }
        @JavascriptInterface public void seek(int ms) {
            if (player != null) player.seekTo(ms);
        }
        @JavascriptInterface public void closePlayer() {
            if (player != null) player.release();
            player = null; playId = null;
        }
        @JavascriptInterface public String playState() {
            // When there is no player, the page gets the id null; a player that throws while being
            // queried reports the same.
            if (player == null) return "{\"id\":null}";
            try {
                // Built by hand, for example {"id":"x","pos":1200,"dur":60000,"playing":true},
                // with positions in milliseconds.
                return "{\"id\":\"" + playId + "\",\"pos\":" + player.getCurrentPosition()
                    + ",\"dur\":" + player.getDuration() + ",\"playing\":" + player.isPlaying() + "}";
            } catch (Exception e) { return "{\"id\":null}"; }
        }

        @JavascriptInterface public String getSettings() { return Prefs.get(MainActivity.this).toString(); }
        @JavascriptInterface public void setSettings(String json) { Prefs.set(MainActivity.this, json); }

        @JavascriptInterface public String safeStatus() { return Mirror.status(); }

        /** Lets the user pick the mirror folder and restores recordings from it. */
        @JavascriptInterface public void restoreFolder() {
            // The picker intent is started from the UI thread. Its result comes back to
            // onActivityResult under REQ_TREE, where the persistable grant is taken.
            runOnUiThread(() -> {
                android.content.Intent it = new android.content.Intent(
                    android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
                it.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The picker is pointed at a preset initial folder; if the hint cannot be set, the
                // picker opens at its own default.
                try { it.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI,
                    android.net.Uri.parse("content://com.android.externalstorage.documents/document/"
                        + "primary%3ADocuments%2FGlassInterpreter")); } catch (Exception ignored) {}
                try { startActivityForResult(it, REQ_TREE); }
                catch (Exception e) { Engine.emitStatic("restore", "Could not open the folder picker."); }
            });
        }

        /** Restores from a backup zip picked with the file picker. */
        @JavascriptInterface public void restoreZip() {
            runOnUiThread(() -> {
                android.content.Intent it = new android.content.Intent(
                    android.content.Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(android.content.Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/zip", "application/x-zip-compressed",
                            "application/octet-stream"});
                try { startActivityForResult(it, REQ_ZIP); }
                catch (Exception e) { Engine.emitStatic("restore", "Could not open the file picker."); }
            });
        }
        @JavascriptInterface public void repeatLast() {
            Sess cur = Engine.cur;
            if (cur instanceof Engine && cur.isActive()) ((Engine) cur).repeatLast();
        }
        /** Names the connected Bluetooth output and whether a Bluetooth microphone
         *  is visible to apps. */
        @JavascriptInterface public String audioInfo() {
            try {
                android.media.AudioManager am = getSystemService(android.media.AudioManager.class);
                String out = ""; boolean btMic = false;
                for (android.media.AudioDeviceInfo d
                        : am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                    int t = d.getType();
                    // The BLE device types exist only from API 31, so the version check keeps them
                    // off older systems.
                    if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || (Build.VERSION.SDK_INT >= 31 && (t
                                == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
                                || t == android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER))) {
                        CharSequence n = d.getProductName();
                        // The first matching output is kept unless an A2DP output turns up, which
                        // always replaces it. With an SCO device and then an A2DP device, the A2DP
                        // name wins. A null product name becomes "Bluetooth".
                        if (out.isEmpty() || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                            out = n == null ? "Bluetooth" : n.toString();
                    }
                }
                for (android.media.AudioDeviceInfo d
                        : am.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS)) {
                    int t = d.getType();
                    // Only SCO and, from API 31, BLE headset inputs count as a Bluetooth
                    // microphone.
                    if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || (Build.VERSION.SDK_INT >= 31 && t
                                == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET)) btMic = true;
                }
                return new JSONObject().put("out", out).put("mic", btMic).toString();
            } catch (Exception e) { return "{\"out\":\"\",\"mic\":false}"; }
        }
        @JavascriptInterface public void openBluetooth() {
            try { startActivity(new android.content.Intent(
                android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); }
            catch (Exception ignored) {}
        }
        @JavascriptInterface public void setLiveSpeakers(String namesJson) {
            Sess cur = Engine.cur; if (cur != null) cur.setSpeakers(namesJson);
        }
        @JavascriptInterface public String list() { return Store.list(MainActivity.this).toString(); }
        @JavascriptInterface public String get(String id) {
            JSONObject meta = Store.meta(MainActivity.this, id);
            // A missing recording is returned as the text "null", which the page can parse
            // directly.
            if (meta == null) return "null";
            try {
                JSONObject out = new JSONObject();
                java.io.File af = Store.audioFile(MainActivity.this, id);
                // The audio file must exceed 1000 bytes to count, so an almost empty file is
                // reported as having no audio.
                meta.put("hasAudio", af.exists() && af.length() > 1000);
                out.put("meta", meta);
                // The three token lists a, b and c are bundled with the metadata, so the page gets
                // the whole recording in one call.
                out.put("a", Store.tokens(MainActivity.this, id, "a"));
                out.put("b", Store.tokens(MainActivity.this, id, "b"));
                out.put("c", Store.tokens(MainActivity.this, id, "c"));
                return out.toString();
            } catch (org.json.JSONException e) { return "null"; }
        }
        @JavascriptInterface public void saveMeta(String json) {
            try {
                JSONObject meta = new JSONObject(json);
                // Only metadata that already exists is overwritten; an unknown id, or JSON that
                // does not parse, is ignored.
                if (Store.metaFile(MainActivity.this, meta.optString("id")).exists())
                    Store.saveMeta(MainActivity.this, meta);
            } catch (org.json.JSONException ignored) {}
        }
        @JavascriptInterface public void del(String id) {
            // If the recording being deleted is the one loaded in the player, playback is released
            // first so the player no longer holds its audio file.
            if (id.equals(playId) && player != null) { player.release(); player=null; playId=null; }
            Store.delete(MainActivity.this, id);
        }
        @JavascriptInterface public void transcribe(String id, String replaceLang) {
            Transcriber.start(MainActivity.this, id, replaceLang);
        }
        @JavascriptInterface public void testVoice(String who, String text) {
            // The test voice is created on first use and kept for later previews.
            if (testTts == null) testTts = new Tts(MainActivity.this, false);
            testTts.say(text, who, null, null);
        }
        @JavascriptInterface public void testVoiceWith(String who, String text, String voiceId) {
            if (testTts == null) testTts = new Tts(MainActivity.this, false);
            testTts.say(text, who, voiceId, null, null);
        }
        // Each row carries its own source language, translation targets resolve per row,
        // and engine="ai" lets the user's LLM translate the rows in batches.
        @JavascriptInterface public void translateTexts2(String id, String rows, String pick, String engine) {
            // Each row's language code goes through Langs.code and may end up null. With pick
            // "auto", foreign rows go to the home language and home-language rows go to the
            // nearest foreign language among nearby rows. That nearest language comes from the row
            // before, or failing that the row after, and otherwise from the first of Prefs.others.
            // Otherwise every row goes to pick.
            new Thread(() -> {
                try {
                    JSONObject o = Prefs.get(MainActivity.this);
                    String home = Prefs.myLang(o);
                    JSONArray rs = new JSONArray(rows);
                    int n = rs.length();
                    String[] rowLang = new String[n], targ = new String[n];
                    for (int i = 0; i < n; i++)
                        rowLang[i] = Langs.code(rs.getJSONObject(i).optString("lang"));
                    String fallback = Prefs.others(o).get(0);
                    String[] nearThis = new String[n];
                    { String last = null; for (int i = 0; i < n; i++) {
                        if (rowLang[i] != null && !rowLang[i].equals(home)) last = rowLang[i];
                        nearThis[i] = last; }
                      String next = null; for (int i = n - 1; i >= 0; i--) {
                        if (rowLang[i] != null && !rowLang[i].equals(home)) next = rowLang[i];
                        if (nearThis[i] == null) nearThis[i] = next; } }
                    for (int i = 0; i < n; i++) {
                        // A row with an unknown language gets the home language here; the offline
                        // path below may change it after detection.
                        if (!"auto".equals(pick)) targ[i] = pick;
                        else if (home.equals(rowLang[i]))
                            targ[i] = nearThis[i] != null ? nearThis[i] : fallback;
                        else targ[i] = home;
                    }
                    String[] out = new String[n];
                    // AI is used only when "ai" is asked for and Llm.configured accepts the
                    // settings. Otherwise the offline path runs, and the result's engine field
                    // tells the page which path ran.
                    boolean useAi = "ai".equals(engine) && Llm.configured(o);
                    if (useAi) {
                        // Rows go to the model in chunks of 40. For 95 rows the chunks are 0–40,
                        // 40–80 and 80–95, and each chunk's progress reads "AI translating… from /
                        // n".
                        final int CHUNK = 40;
                        for (int from = 0; from < n; from += CHUNK) {
                            int to = Math.min(n, from + CHUNK);
                            JSONArray w = new JSONArray();
                            for (int i = from; i < to; i++)
                                w.put(new JSONObject()
                                    .put("text", rs.getJSONObject(i).optString("text"))
                                    .put("from", rowLang[i] == null || rowLang[i].isEmpty() ? "auto" : rowLang[i])
                                    .put("to", targ[i]));
                            Engine.emitTx("trstep", id, "AI translating… " + from + " / " + n);
                            java.util.List<String> got = Llm.translateBatch(o, w);
                            // The replies are matched back to rows by position within the chunk.
                            for (int i = from; i < to; i++) out[i] = got.get(i - from);
                        }
                    } else {
                        // Translators are cached by "source>target", so each language pair is
                        // created and downloaded once. All of them, and the language identifier,
                        // are closed in the finally block even when a row fails.
                        Map<String, com.google.mlkit.nl.translate.Translator> cache = new HashMap<>();
                        com.google.mlkit.nl.languageid.LanguageIdentifier lid =
                            com.google.mlkit.nl.languageid.LanguageIdentification.getClient();
                        int failed = 0;
                        try {
                            for (int i = 0; i < n; i++) {
                                String text = rs.getJSONObject(i).optString("text");
                                String src = rowLang[i];
                                try {
                                    // Only rows whose language is unknown go through detection.
                                    // "und" means undetermined and leaves the row without a
                                    // source. With pick auto, a detected language recomputes the
                                    // target by the same rule used above.
                                    if (src == null && !text.isEmpty()) {
                                        String code = com.google.android.gms.tasks.Tasks
                                            .await(lid.identifyLanguage(text));
                                        src = "und".equals(code) ? null : Langs.code(code);
                                        if (src != null && "auto".equals(pick))
                                            targ[i] = src.equals(home)
                                                ? (nearThis[i] != null ? nearThis[i] : fallback) : home;
                                    }
                                    // Empty text yields "" without counting as a failure, while
                                    // non-empty text whose language cannot be found counts as
                                    // failed.
                                    if (text.isEmpty() || src == null) { out[i] = ""; if (!text.isEmpty()) failed++; continue; }
                                    // A row already in its target language yields "" and is not
                                    // counted as failed.
                                    if (src.equals(targ[i])) { out[i] = ""; continue; }
                                    String key = src + ">" + targ[i];
                                    com.google.mlkit.nl.translate.Translator t = cache.get(key);
                                    if (t == null) {
                                        Engine.emitTx("trstep", id, "Downloading " + src.toUpperCase() + "→"
                                            + targ[i].toUpperCase() + " translator…");
                                        t = com.google.mlkit.nl.translate.Translation.getClient(
                                            new com.google.mlkit.nl.translate.TranslatorOptions.Builder()
                                                .setSourceLanguage(src).setTargetLanguage(targ[i]).build());
                                        com.google.android.gms.tasks.Tasks.await(t.downloadModelIfNeeded(
                                            new com.google.mlkit.common.model.DownloadConditions.Builder().build()));
                                        cache.put(key, t);
                                    }
                                    out[i] = com.google.android.gms.tasks.Tasks.await(t.translate(text));
                                } catch (Exception e) { out[i] = ""; failed++; }
                                // Progress is reported after every fifth row; the fifth row sends
                                // "Translating… 5 / n".
                                if (i % 5 == 4) Engine.emitTx("trstep", id, "Translating… " + (i + 1) + " / " + n);
                            }
                        } finally {
                            for (com.google.mlkit.nl.translate.Translator t : cache.values())
                                try { t.close(); } catch (Exception ignored) {}
                            try { lid.close(); } catch (Exception ignored) {}
                        }
                        JSONArray outTexts = new JSONArray();
                        JSONArray outLangs = new JSONArray();
                        for (int i = 0; i < n; i++) {
                            outTexts.put(out[i] == null ? "" : out[i]);
                            outLangs.put(targ[i]);
                        }
                        JSONObject r = new JSONObject();
                        // lang echoes pick, which may be "auto", while langs holds the resolved
                        // target of each row.
                        r.put("lang", pick);
                        r.put("langs", outLangs);
                        r.put("texts", outTexts);
                        r.put("failed", failed);
                        r.put("engine", "offline");
                        Engine.emitTx("trdone", id, r.toString());
                        // This return keeps the AI result block below from also sending a trdone.
                        return;
                    }
                    JSONArray outTexts = new JSONArray();
                    JSONArray outLangs = new JSONArray();
                    for (int i = 0; i < n; i++) { outTexts.put(out[i] == null ? "" : out[i]);
                        outLangs.put(targ[i]); }
                    JSONObject r = new JSONObject();
                    // The AI path reports 0 failures, because rows do not fail one by one there; a
                    // failed batch throws and ends in trerror instead.
                    r.put("lang", pick); r.put("langs", outLangs); r.put("texts", outTexts); r.put("failed", 0);
                    r.put("engine", "ai");
                    Engine.emitTx("trdone", id, r.toString());
                } catch (Exception e) {
                    // Bad row JSON, an empty language list for the fallback, or a failed AI batch
                    // all end here as a single trerror.
                    Engine.emitTx("trerror", id, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }, "gi-translate2").start();
        }

        // Translate every row to targetLang. Each row carries its own language
        // (when the code is missing, it is detected); rows already in targetLang
        // pass through untouched.
        @JavascriptInterface public void translateTexts(String id, String rows, String targetLang) {
            // Every row goes to the single targetLang. The translator cache is keyed by source
            // code alone because the target is fixed. Rows already in the target pass through
            // unchanged, unlike translateTexts2, which leaves those rows blank.
            new Thread(() -> {
                Map<String, com.google.mlkit.nl.translate.Translator> cache = new HashMap<>();
                com.google.mlkit.nl.languageid.LanguageIdentifier lid =
                    com.google.mlkit.nl.languageid.LanguageIdentification.getClient();
                try {
                    JSONArray arr = new JSONArray(rows);
                    JSONArray out = new JSONArray();
                    int failed = 0;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String text = r.optString("text");
                        String code = Langs.code(r.optString("lang"));
                        try {
                            // Detection runs only when the row has no usable code; "und" leaves
                            // the row unresolved.
                            if ((code == null || code.isEmpty()) && !text.isEmpty()) {
                                String got = com.google.android.gms.tasks.Tasks
                                    .await(lid.identifyLanguage(text));
                                code = "und".equals(got) ? null : Langs.code(got);
                            }
                            // Empty text gives "" with no failure, and non-empty text whose
                            // language is unknown gives "" and counts as failed.
                            if (text.isEmpty() || code == null) { out.put(""); if (!text.isEmpty()) failed++; continue; }
                            if (code.equals(targetLang)) { out.put(text); continue; }
                            com.google.mlkit.nl.translate.Translator t = cache.get(code);
                            if (t == null) {
                                Engine.emitTx("trstep", id, "Downloading " + code.toUpperCase() + "→"
                                    + targetLang.toUpperCase() + " translator…");
                                t = com.google.mlkit.nl.translate.Translation.getClient(
                                    new com.google.mlkit.nl.translate.TranslatorOptions.Builder()
                                        .setSourceLanguage(code).setTargetLanguage(targetLang).build());
                                com.google.android.gms.tasks.Tasks.await(t.downloadModelIfNeeded(
                                    new com.google.mlkit.common.model.DownloadConditions.Builder().build()));
                                cache.put(code, t);
                            }
                            out.put(com.google.android.gms.tasks.Tasks.await(t.translate(text)));
                        } catch (Exception e) { out.put(""); failed++; }
                        if (i % 5 == 4) Engine.emitTx("trstep", id, "Translating… " + (i + 1) + " / " + arr.length());
                    }
                    JSONObject r = new JSONObject();
                    // The result has one text per input row, in input order, and the page can
                    // match them by index.
                    r.put("lang", targetLang); r.put("texts", out); r.put("failed", failed);
                    Engine.emitTx("trdone", id, r.toString());
                } catch (Exception e) {
                    Engine.emitTx("trerror", id, e.getMessage() == null ? e.toString() : e.getMessage());
                } finally {
                    // The translators and the identifier are closed on every path, including a
                    // parse error on the rows.
                    for (com.google.mlkit.nl.translate.Translator t : cache.values())
                        try { t.close(); } catch (Exception ignored) {}
                    try { lid.close(); } catch (Exception ignored) {}
                }
            }, "gi-translate").start();
        }
    }

}
