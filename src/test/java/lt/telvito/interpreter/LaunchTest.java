/*
 * Checks what the app shows right after launch: the WebView loads the page from the bundled assets
 * at the asset-loader address with the Native bridge attached, and the settings start from their
 * defaults and keep only valid JSON.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppTest {
    /**
     * The fixed host of AndroidX's WebViewAssetLoader, which serves the app's assets folder over
     * https.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    @Test public void opensThePageFromTheAssetsWithTheBridge() throws Exception {
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The page is requested through the WebViewClient's interception, as the WebView would ask
        // for it, so the HTML comes from assets.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertEquals("text/html", r.getMimeType());
        String page = new String(r.getData().readAllBytes(), "UTF-8");
        assertTrue(page.contains("Native.start("));
        assertEquals("1.0", call("version"));
    }

    @Test public void settingsStartWithTheDefaultsAndKeepOnlyValidJson() throws Exception {
        JSONObject s = json("getSettings");
        assertEquals("lt", s.getString("myLang"));
        assertEquals("[\"en\",\"de\",\"pl\",\"pt\",\"ja\",\"ru\",\"uk\",\"it\"]", s.getJSONArray("otherLangs").toString());
        assertEquals("from", s.getString("speakWhat"));
        assertEquals("en", s.getString("replyLang"));
        assertEquals("Adrian", s.getString("voice"));
        // setSettings merges the new values, and apiKey loses all whitespace: " ab c " becomes
        // abc, including the inner space.
        call("setSettings", s.put("myLang", "de").put("apiKey", " ab c ").toString());
        assertEquals("de", json("getSettings").getString("myLang"));
        assertEquals("abc", json("getSettings").getString("apiKey"));
        // Text that is not valid JSON is ignored, so the earlier settings stay.
        call("setSettings", "{broken");
        assertEquals("de", json("getSettings").getString("myLang"));
        assertFalse(json("getSettings").has("broken"));
    }
}
