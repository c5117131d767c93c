/*
 * Covers saved items through the bridge: creating, renaming, listing, sizing and deleting notes,
 * and trying to play a recording that has no audio.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RecordingsTest extends AppTest {

    @Test public void notesAreListedRenamedCountedAndDeleted() throws Exception {
        // A blank title falls back to Note, and note ids begin with n.
        String id = str("createNote", "  ", "Buy milk");
        assertTrue(id.startsWith("n"));
        JSONObject meta = json("get", id).getJSONObject("meta");
        assertEquals("Note", meta.getString("title"));
        assertEquals("Buy milk", meta.getString("text"));
        assertFalse(meta.getBoolean("hasAudio"));
        call("saveMeta", meta.put("title", "Shopping").toString());
        // Saving a copy of the meta under id n1 still leaves a list of one item.
        call("saveMeta", new JSONObject(meta.toString()).put("id", "n1").toString());
        assertEquals(1, new org.json.JSONArray(str("list")).length());
        assertEquals("Shopping", new org.json.JSONArray(str("list")).getJSONObject(0).getString("title"));
        assertEquals("1 saved item(s), 0 MB", str("storageSummary"));
        call("del", id);
        // After the delete, get returns the text null.
        assertEquals("null", str("get", id));
        assertEquals("[]", str("list"));
    }

    @Test public void playbackOfARecordingWithoutAudioFailsAndClosesClean() throws Exception {
        String id = str("createNote", "n", "");
        // A note has no audio, so play returns an error text. Closing the player afterwards leaves
        // no current id.
        assertTrue(str("play", id, 0).startsWith("Could not play: "));
        call("closePlayer");
        assertEquals("{\"id\":null}", str("playState"));
    }
}
