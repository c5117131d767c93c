/*
 * Maps short language codes to full locale tags and turns loose language input back into short
 * codes. code() reduces tags such as "pl_PL" or "nb-NO" to the lower-case keys that TAG and SONIOX
 * use, while tag() and locale() go the other way. A code therefore round-trips: "no" gives
 * "nb-NO", and code("nb-NO") gives "no".
 */
package lt.telvito.interpreter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Language codes ↔ BCP-47 locales. */
final class Langs {
    private Langs() {}

    /**
     * Keyed by the short codes that code() returns; some values use a different base code from
     * their key, such as "no" to "nb-NO" and "tl" to "fil-PH".
     */
    private static final Map<String, String> TAG = new HashMap<>();
    static {
        String[][] m = {
            {"lt","lt-LT"},{"pl","pl-PL"},{"en","en-GB"},{"lv","lv-LV"},{"et","et-EE"},
            {"ru","ru-RU"},{"uk","uk-UA"},{"be","be-BY"},{"de","de-DE"},{"fr","fr-FR"},
            {"es","es-ES"},{"it","it-IT"},{"pt","pt-PT"},{"nl","nl-NL"},{"sv","sv-SE"},
            {"no","nb-NO"},{"da","da-DK"},{"fi","fi-FI"},{"cs","cs-CZ"},{"sk","sk-SK"},
            {"hu","hu-HU"},{"ro","ro-RO"},{"bg","bg-BG"},{"hr","hr-HR"},{"sl","sl-SI"},
            {"el","el-GR"},{"tr","tr-TR"},{"ka","ka-GE"},{"ar","ar-SA"},{"he","he-IL"},
            {"fa","fa-IR"},{"hi","hi-IN"},{"ur","ur-PK"},{"bn","bn-IN"},
            {"zh","zh-CN"},{"ja","ja-JP"},{"ko","ko-KR"},{"vi","vi-VN"},{"th","th-TH"},
            {"id","id-ID"},{"ms","ms-MY"},{"tl","fil-PH"},{"sw","sw-KE"},
            {"is","is-IS"},{"ga","ga-IE"},{"mk","mk-MK"},{"sq","sq-AL"},
            {"ca","ca-ES"},{"gl","gl-ES"},{"cy","cy-GB"},
        };
        for (String[] e : m) TAG.put(e[0], e[1]);
    }

    /** Soniox realtime language support. */
    static final Set<String> SONIOX = new HashSet<>(Arrays.asList(
            "af","sq","ar","az","eu","be","bn","bs","bg","ca","zh","hr","cs","da","nl",
            "en","et","fi","fr","gl","de","el","gu","he","hi","hu","id","it","ja","kn",
            "kk","ko","lv","lt","mk","ms","ml","mr","no","fa","pl","pt","pa","ro","ru",
            "sr","sk","sl","es","sw","sv","tl","ta","te","th","tr","uk","ur","vi","cy"));

    /**
     * Exact, case-sensitive lookup, so input should pass through code() first.
     */
    static boolean soniox(String code) { return SONIOX.contains(code); }

    /**
     * Codes missing from TAG come back unchanged, e.g. "af" stays "af", which forLanguageTag still
     * reads as a bare language.
     */
    static String tag(String code) {
        String t = TAG.get(code);
        return t != null ? t : code;
    }

    static Locale locale(String code) { return Locale.forLanguageTag(tag(code)); }

    /** Accepts "pl", "pl-PL", "IS" … gives back the lower-case base language code or null. */
    static String code(String s) {
        if (s == null || s.isEmpty()) return null;
        String l = s.replace('_','-').toLowerCase(Locale.ROOT);
        int dash = l.indexOf('-');
        // dash > 0 keeps a string that starts with a dash whole rather than cutting it to empty.
        if (dash > 0) l = l.substring(0, dash);
        if (l.equals("fil")) return "tl"; // Filipino → Tagalog
        if (l.equals("nb") || l.equals("nn")) return "no"; // Norwegian bokmål/nynorsk → Norwegian
        if (l.equals("iw")) return "he"; // legacy Hebrew code
        if (l.equals("in")) return "id"; // legacy Indonesian code
        return l;
    }
}
