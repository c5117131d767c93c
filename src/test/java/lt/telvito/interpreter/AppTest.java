package lt.telvito.interpreter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lt.telvito.interpreter.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the real MainActivity under Robolectric, with the stand-in server up, and talks to it
 * through its Native bridge; the page's window.onNative is watched through Engine's sink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RealSleep.class)
public abstract class AppTest {
    static final String KEY = "sx-test-key-0123456789", AI_KEY = "ai-test-key";
    static StandInServer server;

    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;
    Object bridge;
    final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** The device's clock: SystemClock.sleep waits for real, as on a phone, and moves the clock on. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation protected static void sleep(long ms) {
            try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
            ShadowPausedSystemClock.sleep(ms);
        }
    }

    @Before public void launch() throws Exception {
        if (server == null) server = StandInServer.start(KEY, AI_KEY);
        // A new process: no session, no safe-copy thread from an earlier test.
        Engine.cur = null;
        ReflectionHelpers.setStaticField(Mirror.class, "app", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "android.permission.POST_NOTIFICATIONS",
                "android.permission.BLUETOOTH_CONNECT");
        // The phone is online.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities net = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(net).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), net);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        web = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("Native");
        assertNotNull(bridge);
        Engine.Sink page = Engine.sink;
        Engine.sink = ev -> { events.add(ev); page.event(ev); };
    }

    @After public void finish() {
        Sess s = Engine.cur;
        if (s != null && s.isActive()) { s.stop(); }
        ShadowAudioRecord.clearSource();
        ctl.pause().stop().destroy();
    }

    /** Calls a bridge method by name, as the page does. */
    Object call(String name, Object... args) {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try { m.setAccessible(true); return m.invoke(bridge, args); }
                catch (Exception e) { throw new AssertionError(e); }
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    String str(String name, Object... args) { return (String) call(name, args); }

    JSONObject json(String name, Object... args) {
        try { return new JSONObject(str(name, args)); } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    /** Idles the main looper until the condition holds. */
    static void until(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 30000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first event of the type with a message that passes, waiting for it. */
    JSONObject event(String type, java.util.function.Predicate<String> msg) {
        JSONObject[] got = new JSONObject[1];
        until("event " + type, () -> {
            for (JSONObject e : events)
                if (type.equals(e.optString("type")) && msg.test(e.optString("msg"))) { got[0] = e; return true; }
            return false;
        });
        return got[0];
    }

    JSONObject event(String type) { return event(type, m -> true); }

    String msg(String type) { return event(type).optString("msg"); }

    /** Stores settings over the current ones, as the settings page does. */
    void settings(Object... kv) throws Exception {
        JSONObject s = json("getSettings");
        for (int i = 0; i < kv.length; i += 2) s.put((String) kv[i], kv[i + 1]);
        call("setSettings", s.toString());
    }

    /** The microphone hears loud stretches between quiet ones, in real time. */
    static void microphone(int loudMs, int quietMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long pos;
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try { Thread.sleep(len / 32); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i + 1 < len; i += 2, pos += 2) {
                    boolean loud = pos / 32 % (loudMs + quietMs) < loudMs;
                    short v = (short) (loud ? 12000 * Math.sin(pos * Math.PI * 200 / 16000) : 0);
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                return len;
            }
        });
    }

    /** The phone's AAC encoder: a frame of 64 bytes for each buffer of PCM. */
    static void aacEncoder() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
            for (int i = 0; i < 64 && in.hasRemaining(); i++) out.put(in.get());
            in.position(in.limit());
        }));
    }

    /** Starts a session as the page does and plays the system's part in starting RecService. */
    String begin(String options) throws Exception {
        events.clear();
        org.junit.Assert.assertEquals("", str("start", options));
        service = Robolectric.buildService(RecService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create().startCommand(0, 1);
        return msg("started");
    }

    org.robolectric.android.controller.ServiceController<RecService> service;

    /** A lane's final tokens so far, joined. */
    String laneText(String lane) {
        JSONArray f = json("tokens", lane, 0).optJSONArray("finals");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) sb.append(f.optJSONObject(i).optString("text")).append('|');
        return sb.toString();
    }

    static JSONArray arr(Object... v) { return new JSONArray(java.util.Arrays.asList(v)); }
}
