/*
 * Exercises the app's backup, sharing, restore and safe-copy paths end to end through the bridge
 * helpers it inherits, reading what the app starts from Robolectric's shadow of the activity. Two
 * in-process ContentProviders play the phone's MediaStore and a folder the user picked, and both
 * keep their files in the app's cache dir, so a test can check the written bytes directly. Pickers
 * are answered with receiveResult. The main looper is idled or moved ahead in time so posted and
 * delayed work runs before the test polls with until.
 */
package lt.telvito.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class StorageTest extends AppTest {

    /** The phone's MediaStore: each inserted item is a file of its own. */
    public static class Media extends ContentProvider {
        /**
         * Keyed by the content Uri that insert hands back; static, so the test can read what the
         * provider instance received from the app.
         */
        static final java.util.Map<String, ContentValues> items = new java.util.concurrent.ConcurrentHashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Numbers items from the current count, so the first insert gets the given Uri with /1
            // appended and the second gets /2.
            Uri u = uri.buildUpon().appendPath(String.valueOf(items.size() + 1)).build();
            items.put(u.toString(), v);
            return u;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment names a file in the cache dir, so item 1's bytes land in
            // cache/1; parseMode turns a mode such as "w" into flags, and write modes create the
            // file.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Merges the new values into those stored at insert, so a later value such as is_pending
         * replaces the first one; a Uri that was never inserted throws NullPointerException here.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { items.get(uri.toString()).putAll(v); return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return items.remove(uri.toString()) == null ? 0 : 1; }
    }

    /** A folder the user picks: its documents are files in the cache, named as they are shown. */
    public static class Folder extends ContentProvider {
        /**
         * The tree Uri the test hands back as the user's pick; its authority matches the name
         * Folder is registered under in the tests.
         */
        static final Uri TREE = DocumentsContract.buildTreeDocumentUri("folder", "root");
        private File dir() { File d = new File(getContext().getCacheDir(), "folder"); d.mkdirs(); return d; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every row holds three values by position: the file name as id, the file name again,
            // then a fixed type. The projection must therefore name exactly three columns, or
            // addRow throws.
            MatrixCursor c = new MatrixCursor(p);
            for (String n : dir().list()) c.addRow(new Object[]{n, n, "application/octet-stream"});
            return c;
        }
        @Override public Bundle call(String method, String arg, Bundle in) {
            // Whatever method is called, the new document's id is its display name, so creating
            // "abc.meta.json" gives a Uri that openFile maps to folder/abc.meta.json; no file
            // exists until that Uri is opened for writing.
            String name = in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir(), DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * Waits until the activity has started something, then takes it off the queue so a later call
     * sees only later starts; the app shares through a chooser whose EXTRA_INTENT holds the real
     * send intent.
     */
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
        // The zip is made before the deletion, so it still holds the note that the restore rounds
        // bring back.
        Uri zip = Uri.fromFile(Store.backupZip(act));
        call("del", id);
        for (int round = 0; round < 3; round++) {
            // Cleared each round so that event() can only find this round's messages.
            events.clear();
            call("restoreZip");
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            // Rounds 0 and 1 pick the same zip and round 2 cancels: the first adds the deleted
            // note back, the second finds nothing missing, and the third reports that nothing was
            // restored.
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
        // Moves the main looper's clock ahead five seconds so delayed safe-copy work can run
        // before its status is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the safe copy", () -> str("safeStatus").startsWith("Safe copy: 1 item(s) copied to Documents/GlassInterpreter"));
        ContentValues v = Media.items.values().iterator().next();
        assertEquals("Documents/GlassInterpreter/", v.getAsString("relative_path"));
        assertEquals(0, (int) v.getAsInteger("is_pending"));
    }

    @Test public void aPickedFolderGetsTheSessionsAlreadyCopiedToDocuments() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(Folder.class, "folder");
        String id = str("createNote", "n", "x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the safe copy", () -> str("safeStatus").startsWith("Safe copy: 1 item(s) copied to Documents"));
        call("restoreFolder");
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Folder.TREE));
        assertEquals("Everything in that folder is already in the app.",
                event("restore", m -> !m.equals("Restoring…")).getString("msg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only Folder writes under cache/folder, so a file here proves that the app created the
        // document through Folder and wrote the session into it.
        File copy = new File(act.getCacheDir(), "folder/" + id + ".meta.json");
        until("the copy in the picked folder", () -> copy.length() > 0);
        assertTrue(str("safeStatus").startsWith("Safe copy: 1 item(s) copied to the folder you picked"));
    }

    @Test public void onOldAndroidTheSafeCopyGoesWithItsSessionThoughAChangeFollows() throws Exception {
        // Pretends to run on Android 9, where the copy is checked as a plain file under the public
        // Documents dir and the Media provider is not set up.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String id = str("createNote", "n", "x");
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "GlassInterpreter/" + id + ".meta.json");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            until("the safe copy", copy::exists);
            // The removal waits behind a running sync, and another change comes before it runs.
            ShadowLooper mirror = shadowOf(ReflectionHelpers.<Handler>getStaticField(Mirror.class, "handler").getLooper());
            mirror.pause();
            call("del", id);
            String next = str("createNote", "m", "y");
            mirror.unPause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            until("the next copy", () -> new File(copy.getParentFile(), next + ".meta.json").exists());
            // The later note's copy exists before this check, and the earlier copy is gone, so the
            // queued removal still ran after the new change.
            assertFalse(copy.exists());
        } finally {
            // SDK_INT is static and outlives the test, so it is set back even when an assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
