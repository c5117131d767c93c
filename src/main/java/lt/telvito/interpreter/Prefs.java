package lt.telvito.interpreter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings live in one small JSON object in SharedPreferences.
 */
final class Prefs {

    private Prefs() {}

    /**
     * Defaults and migration flags are only added to the returned object. A migration runs again
     * on every read until the settings holding its flag are stored through set().
     */
    static JSONObject get(Context c) {
        SharedPreferences s = c.getSharedPreferences("gi", Context.MODE_PRIVATE);
        try {
            JSONObject o = new JSONObject(s.getString("settings", "{}"));
            if (!o.has("voice")) o.put("voice", "Adrian");
            if (!o.has("mic")) o.put("mic", "phone");
            if (!o.has("speak")) o.put("speak", true);
            // One-off migration of what is spoken.
            if (!o.optBoolean("speakV3")) {
                o.put("speakWhat", "from");
                o.put("speakV3", true);
            }
            if (!o.has("muteTts")) o.put("muteTts", true);
            if (!o.has("saveLive")) o.put("saveLive", true);
            if (!o.has("myLang")) o.put("myLang", "lt");
            if (!o.has("otherLangs")) o.put("otherLangs", new JSONArray().put("pl").put("en"));

            // One-off: add the core languages after the ones already listed.
            if (!o.optBoolean("langsV2")) {
                JSONArray old = o.optJSONArray("otherLangs");
                java.util.ArrayList<String> list = new java.util.ArrayList<>();
                if (old != null) {
                    for (int i = 0; i < old.length(); i++) list.add(old.optString(i));
                }
                for (String l : CORE) {
                    if (!list.contains(l)) list.add(l);
                }
                JSONArray a = new JSONArray();
                for (String l : list) a.put(l);
                o.put("otherLangs", a);
                o.put("langsV2", true);
            }
            if (!o.has("replyLang")) o.put("replyLang", "auto");
            // One-off: speak everything, auto reply language, English and
            // Polish first in the list.
            if (!o.optBoolean("speakV4")) {
                o.put("speakWhat", "all");
                o.put("replyLang", "auto");
                JSONArray old = o.optJSONArray("otherLangs");
                java.util.ArrayList<String> list = new java.util.ArrayList<>();
                list.add("en");
                list.add("pl");
                if (old != null) {
                    for (int i = 0; i < old.length(); i++) {
                        if (!list.contains(old.optString(i))) list.add(old.optString(i));
                    }
                }
                JSONArray a = new JSONArray();
                for (String l : list) a.put(l);
                o.put("otherLangs", a);
                o.put("speakV4", true);
            }
            if (!o.optBoolean("speakV5")) {
                o.put("speakWhat", "from");
                o.put("replyLang", "en");
                o.put("speakV5", true);
            }

            // One-off migration, behind a flag: put the new default languages
            // first and keep every language already in the list after them.
            if (!o.optBoolean("langsV7")) {
                JSONArray old = o.optJSONArray("otherLangs");
                java.util.ArrayList<String> mine = new java.util.ArrayList<>();
                if (old != null) {
                    for (int i = 0; i < old.length(); i++) mine.add(old.optString(i));
                }
                java.util.ArrayList<String> next =
                        new java.util.ArrayList<>(java.util.Arrays.asList("en", "de", "pl", "pt", "ja"));
                for (String l : mine) {
                    if (!next.contains(l)) next.add(l);
                }
                JSONArray a = new JSONArray();
                for (String l : next) a.put(l);
                o.put("freeSide", "auto");
                o.put("otherLangs", a);
                o.put("langsV7", true);
            }
            if (!o.has("matchVoice")) o.put("matchVoice", true);
            if (!o.has("voiceMale")) o.put("voiceMale", "Adrian");
            if (!o.has("voiceFemale")) o.put("voiceFemale", "Nina");
            if (!o.has("recognizer")) o.put("recognizer", "google");
            // Strip whitespace that pasting may add to the key.
            o.put("apiKey", o.optString("apiKey", "").replaceAll("\\s+", ""));
            return o;
        } catch (JSONException e) {
            // No defaults here, so callers fall back to their own optString defaults.
            return new JSONObject();
        }
    }

    /** Languages wanted on this phone for offline translation: mine, the
     *  others, then the core set. */
    static java.util.List<String> offlineLangs(JSONObject p) {
        // My language comes first. The rest keeps first-seen order, without duplicates.
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        out.add(myLang(p));
        for (String l : others(p)) if (!out.contains(l)) out.add(l);
        for (String l : CORE) if (!out.contains(l)) out.add(l);
        return out;
    }

    /** The core languages always included in the offline set. */
    static final String[] CORE = {"en", "pl", "ru", "uk", "it", "de", "pt", "ja"};

    static String myLang(JSONObject p) {
        return p.optString("myLang", "lt");
    }

    /** The other languages: without my own language or duplicates, and never
     *  empty. */
    static java.util.List<String> others(JSONObject p) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        JSONArray a = p.optJSONArray("otherLangs");
        String mine = myLang(p);
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                String v = a.optString(i);
                if (!v.isEmpty() && !v.equals(mine) && !out.contains(v)) out.add(v);
            }
        }
        // A fallback so that callers always get at least one language different from mine.
        if (out.isEmpty()) out.add(mine.equals("en") ? "pl" : "en");
        return out;
    }

    static String reply(JSONObject p) {
        return p.optString("replyLang", "auto");
    }

    /**
     * The custom direction as its own set of settings, laid over a copy of the
     * stored ones. Returns the settings unchanged unless dirMode is "custom".
     */
    static JSONObject live(JSONObject p) {
        if (!"custom".equals(p.optString("dirMode", "preset"))) return p;
        try {
            // A deep copy through text, so the changes below never touch p.
            JSONObject c = new JSONObject(p.toString());
            String from = p.optString("fromLang", "auto");
            String to = p.optString("toLang", "en");
            if (to.isEmpty() || "auto".equals(to)) to = "en";
            JSONArray others = new JSONArray();
            // A source equal to the target is treated like auto. Example: myLang lt, others [en,
            // pl], toLang en gives myLang en and otherLangs [pl, lt].
            if ("auto".equals(from) || from.isEmpty() || from.equals(to)) {
                // Auto, or an unusable source, means "every language into one".
                // Build the set by hand from my language and the others,
                // leaving out the target.
                java.util.ArrayList<String> all = new java.util.ArrayList<>();
                all.addAll(others(p));
                all.add(myLang(p));
                java.util.ArrayList<String> seen = new java.util.ArrayList<>();
                for (String l : all) {
                    if (l.equals(to) || seen.contains(l)) continue;
                    seen.add(l);
                    others.put(l);
                }
                // one-way: everything else into the one named language.
                // two-way: and hear the one you named too.
                boolean two = p.optBoolean("twoWay", false);
                c.put("myLang", to);
                c.put("replyLang", "auto");
                c.put("speakWhat", two ? "all" : "lt");
                c.put("customAuto", !two);
            } else {
                // A named source: lock the answer to the named target.
                others.put(to);
                c.put("myLang", from);
                c.put("replyLang", to);
                c.put("speakWhat", p.optBoolean("twoWay", false) ? "all" : "from");
                c.put("customAuto", false);
            }
            c.put("otherLangs", others);
            c.put("customDir", true);
            return c;
        } catch (JSONException e) {
            // On failure, the stored settings are used unchanged.
            return p;
        }
    }

    static void set(Context c, String json) {
        try {
            // Invalid JSON is dropped silently. Valid text is stored exactly as given.
            new JSONObject(json);   // validate
        } catch (JSONException e) {
            return;
        }
        c.getSharedPreferences("gi", Context.MODE_PRIVATE).edit().putString("settings", json).apply();
    }
}
