/*
 * Runs translateTexts2 and translateTexts with the offline engine and checks the target that each
 * row gets. The results arrive in a trdone event, and each translated text is prefixed with its
 * bracketed target code.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineTranslateTest extends AppTest {
    static final String EN = "This sentence is written in plain English so that the detector can find its language.";

    /**
     * Reads its arguments in pairs: text, then language.
     */
    private static JSONArray rows(String... textLang) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < textLang.length; i += 2) a.put(new JSONObject().put("text", textLang[i]).put("lang", textLang[i + 1]));
        return a;
    }

    @Test public void autoSendsHomeRowsToTheNearbyLanguageAndTheRestHome() throws Exception {
        // With auto and lt as home, the lt and lt-LT rows go to de, while the de row and the
        // unlabeled English row, which is detected as English, go to lt.
        call("translateTexts2", "r", rows("Labas rytas", "lt", "Guten Morgen", "de", EN, "", "Iki", "lt-LT").toString(), "auto", "offline");
        JSONObject r = new JSONObject(msg("trdone"));
        assertEquals("[\"de\",\"lt\",\"lt\",\"de\"]", r.getJSONArray("langs").toString());
        assertEquals("[\"[de] Labas rytas\",\"[lt] Guten Morgen\",\"[lt] " + EN + "\",\"[de] Iki\"]", r.getJSONArray("texts").toString());
        assertEquals("offline", r.getString("engine"));
        events.clear();
        // With the target set to de, a row already in de comes back empty.
        call("translateTexts2", "r", rows("Guten Morgen", "de", "Labas", "lt").toString(), "de", "offline");
        assertEquals("[\"\",\"[de] Labas\"]", new JSONObject(msg("trdone")).getJSONArray("texts").toString());
    }

    @Test public void translateTextsKeepsRowsInTheTargetAndCountsUnknownLanguages() throws Exception {
        // The lt row is kept as it is. The digit-only row has no detectable language and is the
        // one failure. The empty text stays empty and is not counted.
        call("translateTexts", "r", rows("Labas", "lt", EN, "", "12345 67890", "", "", "de").toString(), "lt");
        JSONObject r = new JSONObject(msg("trdone"));
        assertEquals("[\"Labas\",\"[lt] " + EN + "\",\"\",\"\"]", r.getJSONArray("texts").toString());
        assertEquals(1, r.getInt("failed"));
    }

    @Test public void downloadTranslatorsPreparesEveryOfflineLanguageButHome() throws Exception {
        // Every default other language is listed as ready, and lt is only named as the paired
        // language.
        call("downloadTranslators");
        assertEquals("Offline translation ready: EN ✓  DE ✓  PL ✓  PT ✓  JA ✓  RU ✓  UK ✓  IT ✓ (with LT)",
                event("trpacks", m -> m.startsWith("Offline translation ready")).getString("msg"));
    }
}
