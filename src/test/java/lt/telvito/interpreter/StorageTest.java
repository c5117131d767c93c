package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StorageTest extends AppTest {

    /** The phone's MediaStore: each inserted item is a file of its own. */
    public static class Media extends ContentProvider {
        static final java.util.Map<String, ContentValues> items = new java.util.concurrent.ConcurrentHashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            Uri u = uri.buildUpon().appendPath(String.valueOf(items.size() + 1)).build();
            items.put(u.toString(), v);
            return u;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { items.get(uri.toString()).putAll(v); return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return items.remove(uri.toString()) == null ? 0 : 1; }
    }

    private Intent shared() {
        until("the share sheet", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void backupZipsTheRecordingsAndTextIsSharedAsAFile() throws Exception {
        String id = str("createNote", "n", "x");
        call("backupAll");
        Intent send = shared();
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.toString(), zip.toString().startsWith("content://lt.telvito.interpreter.files/"));
        assertEquals("application/zip", send.getType());
        try (ZipInputStream z = new ZipInputStream(act.getContentResolver().openInputStream(zip))) {
            assertEquals("rec/" + id + ".meta.json", z.getNextEntry().getName());
        }
        call("shareText", "t.txt", "hello");
        send = shared();
        assertEquals("text/plain", send.getType());
        Uri t = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = act.getContentResolver().openInputStream(t)) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test public void restoreFromABackupAddsOnlyWhatIsMissing() throws Exception {
        String id = str("createNote", "n", "x");
        Uri zip = Uri.fromFile(Store.backupZip(act));
        call("del", id);
        for (int round = 0; round < 3; round++) {
            events.clear();
            call("restoreZip");
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            if (round < 2) shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
            else shadowOf(act).receiveResult(pick, Activity.RESULT_CANCELED, null);
            String want = round == 0 ? "Restored 1 recording(s)." : round == 1
                    ? "Everything in that backup is already in the app." : "Nothing restored.";
            assertEquals(want, event("restore", m -> !m.equals("Restoring…")).getString("msg"));
        }
        assertEquals("x", json("get", id).getJSONObject("meta").getString("text"));
    }

    @Test public void safeCopyGoesToDocumentsAndIsCounted() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        str("createNote", "n", "x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the safe copy", () -> str("safeStatus").startsWith("Safe copy: 1 item(s) copied to Documents/GlassInterpreter"));
        ContentValues v = Media.items.values().iterator().next();
        assertEquals("Documents/GlassInterpreter/", v.getAsString("relative_path"));
        assertEquals(0, (int) v.getAsInteger("is_pending"));
    }
}
