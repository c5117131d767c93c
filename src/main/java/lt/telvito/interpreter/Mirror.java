package lt.telvito.interpreter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps a copy of every session on shared phone storage, where a file manager
 * can reach it, unlike private app storage.
 *
 * What is copied:
 *   - the session records (*.meta.json, *.a.json, *.b.json, *.c.json);
 *   - audio (*.aac, *.m4a).
 *
 * Two destinations, tried in this order:
 *   1. a folder the user picked (Storage Access Framework tree URI);
 *   2. Documents/GlassInterpreter, via MediaStore on Android 10+ and plain
 *      file access before that.
 */
final class Mirror {

    /**
     * Folder name under Documents, and the subfolder restoreFromTree looks for inside a picked
     * parent folder.
     */
    static final String FOLDER = "GlassInterpreter";
    private static Context app;
    private static Handler handler;

    // The session currently being recorded. Its audio is not copied while it
    // is still being written.
    volatile static String activeId;

    volatile static String lastResult = "";

    private Mirror() {}

    /**
     * Only the first call takes effect. The application context is kept so that the static field
     * does not hold on to an Activity.
     */
    static synchronized void init(Context c) {
        if (app != null) return;
        app = c.getApplicationContext();
        // A single thread, so syncs and removals run one at a time and in the order they were
        // posted.
        HandlerThread t = new HandlerThread("gi-mirror");
        t.start();
        handler = new Handler(t.getLooper());
        // Pick up anything missed, shortly after launch.
        schedule(1500);
    }

    private static SharedPreferences sp() {
        return app.getSharedPreferences("mirror", Context.MODE_PRIVATE);
    }

    /** Call when a session may have changed. Coalesces bursts into one sync. */
    static void schedule(long delayMs) {
        Handler h = handler;
        if (h == null) return;
        // Every pending sync is dropped before posting, so a burst of calls yields one sync,
        // run delayMs after the last call. Queued removals stay.
        h.removeCallbacks(SYNC);
        h.postDelayed(SYNC, delayMs);
    }

    private static final Runnable SYNC = Mirror::syncNow;

    static void changed() {
        schedule(4000);
    }

    /** The files that are copied outside the app: session records and audio. */
    private static boolean recFile(String n) {
        return n.endsWith(".meta.json") || n.endsWith(".a.json")
                || n.endsWith(".b.json") || n.endsWith(".c.json")
                || n.endsWith(".aac") || n.endsWith(".m4a");
    }

    /**
     * Change detection uses size and modification time only: a 2048-byte file modified at time
     * 1000 gives "2048:1000". An edit that keeps both is not copied.
     */
    private static String stamp(File f) {
        return f.length() + ":" + f.lastModified();
    }

    /**
     * Copy anything changed since the last run into the picked folder if one
     * is set, otherwise into Documents/GlassInterpreter. The listing is taken
     * once, and updates are applied in a single written pass. Failures are
     * recorded but never fatal.
     */
    static synchronized void syncNow() {
        if (app == null) return;
        File[] files = Store.dir(app).listFiles();
        if (files == null) return;
        SharedPreferences p = sp();
        SharedPreferences.Editor e = p.edit();
        // Read once, so the whole pass skips the same session even if recording starts or stops
        // meanwhile.
        String active = activeId;
        int copied = 0;
        int failed = 0;
        // Listed lazily, once per pass and only when a folder is picked. writeTree adds the
        // documents it creates, so the map stays current for the rest of the pass.
        Map<String, Uri> tree = null;
        for (File f : files) {
            String n = f.getName();
            if (!f.isFile() || !recFile(n)) continue;
            // Skip the audio of the session in progress; its records are copied.
            if (active != null && n.startsWith(active + ".") && !n.endsWith(".json")) continue;
            String stamp = stamp(f);
            // Stored as "<stamp>|<uri>". The uri part is empty when the write returned no URI.
            String old = p.getString("f:" + n, null);
            // The '|' stops a prefix match: stamp "20:5" does not match a stored "20:55|…".
            if (old != null && old.startsWith(stamp + "|")) continue;
            String oldUri = old == null ? null : old.substring(old.indexOf('|') + 1);
            try {
                Uri uri;
                // Checked per file. The removal below is only applied with e at the end of the
                // pass, so later files in this pass still go to the picked folder.
                if (tree() != null) {
                    if (tree == null) {
                        tree = listTree();
                    }
                    uri = writeTree(f, n, tree);
                } else {
                    uri = writeStore(f, n, oldUri);
                }
                // Written only on success. A failed file keeps its old entry and is tried again on
                // the next pass.
                e.putString("f:" + n, stamp + "|" + (uri == null ? "" : uri.toString()));
                copied++;
            } catch (Exception ex) {
                failed++;
                Engine.log("safe copy failed: " + n + " " + ex.getMessage());
                // If the folder access was revoked, fall back rather than fail
                // every file every time.
                if (tree() != null && ex instanceof SecurityException) {
                    e.remove("tree").remove("treeDoc");
                }
            }
        }
        // One asynchronous write of every entry changed in this pass.
        e.apply();
        if (copied > 0 || failed > 0) {
            Engine.log("safe copy: " + copied + " file(s) copied"
                    + (failed > 0 ? ", " + failed + " failed" : ""));
        }
        // Overwritten on every pass, so a pass without failures clears the earlier message.
        lastResult = failed > 0
                ? "Some files could not be copied (" + failed + "). They are still safe inside the app."
                : "";
    }

    /** Called after a session is deleted: remove its copy too. */
    static void remove(String id) {
        Handler h = handler;
        if (h == null) return;
        // Posted to the same thread as syncNow, so it never runs in the middle of a sync.
        h.post(() -> {
            SharedPreferences p = sp();
            SharedPreferences.Editor e = p.edit();
            ContentResolver r = app.getContentResolver();
            for (Map.Entry<String, ?> en : p.getAll().entrySet()) {
                String k = en.getKey();
                // The dot limits this to the files of this exact id.
                if (!k.startsWith("f:" + id + ".")) continue;
                String v = String.valueOf(en.getValue());
                // Empty when no URI was recorded. Then neither branch runs, and only the entry is
                // dropped.
                String u = v.substring(v.indexOf('|') + 1);
                try {
                    if (u.startsWith("content://")) {
                        Uri uri = Uri.parse(u);
                        // Documents in a picked folder must be deleted through DocumentsContract.
                        // MediaStore entries go through ContentResolver.delete.
                        if (DocumentsContract.isDocumentUri(app, uri)) {
                            DocumentsContract.deleteDocument(r, uri);
                        } else {
                            r.delete(uri, null, null);
                        }
                    } else if (u.startsWith("/") || u.startsWith("file:")) {
                        // Android 9 and earlier record a file URI, see writeStore.
                        //noinspection ResultOfMethodCallIgnored
                        new File(u.startsWith("/") ? u : Uri.parse(u).getPath()).delete();
                    }
                } catch (Exception ignored) {
                }
                // The entry is dropped even if deleting the copy failed.
                e.remove(k);
            }
            e.apply();
        });
    }

    // ---- Destination 2: Documents/GlassInterpreter.

    /**
     * Writes one file, overwriting the MediaStore entry recorded for this name
     * last time when it is still writable, otherwise creating a new entry.
     */
    private static Uri writeStore(File src, String name, String oldUri) throws Exception {
        ContentResolver r = app.getContentResolver();
        // Android 9 and earlier: plain file access.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), FOLDER);
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
            File out = new File(folder, name);
            try (InputStream in = new FileInputStream(src);
                 OutputStream o = new FileOutputStream(out)) {
                copy(in, o);
            }
            return Uri.fromFile(out);
        }

        // Overwrite in place if we have written this name before.
        if (oldUri != null && oldUri.startsWith("content://")) {
            Uri u = Uri.parse(oldUri);
            try (InputStream in = new FileInputStream(src);
                 OutputStream o = r.openOutputStream(u, "wt")) {
                // openOutputStream may return null instead of throwing.
                if (o != null) {
                    copy(in, o);
                    return u;
                }
            } catch (Exception ignored) {
                // Entry is gone or not writable: create a new one.
            }
        }

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER + "/");
        // Keeps the entry hidden from other apps until the copy is complete. It is cleared by the
        // update below.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = r.insert(MediaStore.Files.getContentUri("external_primary"), cv);
        if (uri == null) throw new java.io.IOException("could not create the copy");
        try (InputStream in = new FileInputStream(src);
             OutputStream o = r.openOutputStream(uri, "w")) {
            if (o == null) throw new java.io.IOException("could not open the copy");
            copy(in, o);
        }
        cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        r.update(uri, cv, null, null);
        return uri;
    }

    // ---- Destination: a folder the user picked. --------------------------

    private static Uri tree() {
        String s = sp().getString("tree", null);
        return s == null ? null : Uri.parse(s);
    }

    private static Uri folderDoc() {
        Uri tree = tree();
        String id = sp().getString("treeDoc", null);
        // Uses the folder saved by restoreFromTree when present, otherwise the root of the picked
        // tree. Callers reach this only when tree() is not null.
        if (id == null) id = DocumentsContract.getTreeDocumentId(tree);
        return DocumentsContract.buildDocumentUriUsingTree(tree, id);
    }

    /** name -> document uri, for one folder; folders are prefixed with '/'. */
    private static Map<String, Uri> listChildren(Uri tree, String docId) {
        Map<String, Uri> out = new HashMap<>();
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        Cursor c = app.getContentResolver().query(kids, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String name = c.getString(1);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                        out.put("/" + name, DocumentsContract.buildDocumentUriUsingTree(tree, id));
                    } else {
                        out.put(name, DocumentsContract.buildDocumentUriUsingTree(tree, id));
                    }
                }
            } finally {
                c.close();
            }
        }
        return out;
    }

    /**
     * Resolves the folder the same way as folderDoc, so the listing and new documents refer to one
     * folder.
     */
    private static Map<String, Uri> listTree() {
        Uri tree = tree();
        String root = sp().getString("treeDoc", null);
        if (root == null) root = DocumentsContract.getTreeDocumentId(tree);
        return listChildren(tree, root);
    }

    /** Overwrite-or-create one file inside the picked folder, reusing the
     *  prior document so nothing is ever duplicated. */
    private static Uri writeTree(File src, String name, Map<String, Uri> existing) throws Exception {
        ContentResolver r = app.getContentResolver();
        // Matched by display name against the listing taken at the start of the pass.
        Uri uri = existing.get(name);
        if (uri == null) {
            uri = DocumentsContract.createDocument(r, folderDoc(),
                    "application/octet-stream", name);
            if (uri == null) throw new java.io.IOException("could not create the copy");
            existing.put(name, uri);
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream o = r.openOutputStream(uri, "wt")) {
            if (o == null) throw new java.io.IOException("could not open the copy");
            copy(in, o);
        }
        return uri;
    }

    /**
     * Copy a folder the user picked back into private storage. Existing files
     * are never overwritten — a live session keeps its own copy.
     *
     * <p>Two layouts are accepted:
     * <ul>
     *   <li>the parent of {@code GlassInterpreter}, e.g. {@code Documents} —
     *       the app finds the folder itself;</li>
     *   <li>the folder holding the session records itself.</li>
     * </ul>
     *
     * @return how many sessions were restored
     */
    static synchronized int restoreFromTree(Uri tree) throws Exception {
        // Tree URIs are per-document-id; work out which folder was picked.
        String pickedId = DocumentsContract.getTreeDocumentId(tree);
        // A folder counts as flat as soon as any child ends in .meta.json. If there is no such
        // file and no GlassInterpreter subfolder, the picked folder itself is used.
        Map<String, Uri> here = listChildren(tree, pickedId);

        // Is this already the folder we want? Look for our own record files.
        boolean flat = false;
        for (String n : here.keySet()) {
            if (n.endsWith(".meta.json")) { flat = true; break; }
        }
        String folderId;
        Map<String, Uri> files;
        if (flat) {
            folderId = pickedId;
            files = here;
        } else {
            // The user picked a parent: look one level down for our folder.
            Uri nested = here.get("/" + FOLDER);
            if (nested != null) {
                folderId = DocumentsContract.getDocumentId(nested);
                files = listChildren(tree, folderId);
            } else {
                folderId = pickedId;
                files = here;
            }
        }

        // Remember the folder found, so the next backup writes into it.
        sp().edit().putString("tree", tree.toString()).putString("treeDoc", folderId).apply();

        ContentResolver r = app.getContentResolver();
        File dir = Store.dir(app);
        int sessions = 0;
        SharedPreferences p = sp();
        SharedPreferences.Editor e = p.edit();
        // The entries so far tell of copies in the earlier destination, so every local file is
        // copied into this folder again.
        for (String k : p.getAll().keySet()) if (k.startsWith("f:")) e.remove(k);
        for (Map.Entry<String, Uri> en : files.entrySet()) {
            String n = en.getKey();
            // Top-level files only: skip nested folders entirely.
            if (n.startsWith("/") || !recFile(n)) continue;
            // Keeps new File(dir, n) a direct child of dir.
            if (n.contains("/") || n.contains("..")) continue;
            File out = new File(dir, n);
            if (!out.exists()) {                   // never overwrite live data
                // Written under a .tmp name and then renamed, so a partial copy never appears
                // under the real name.
                File tmp = new File(dir, n + ".tmp");
                try (InputStream in = r.openInputStream(en.getValue());
                     OutputStream o = new FileOutputStream(tmp)) {
                    if (in == null) continue;
                    copy(in, o);
                }
                if (!tmp.renameTo(out)) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                    continue;
                }
                // One .meta.json per session, so only those are counted.
                if (n.endsWith(".meta.json")) sessions++;
                // Seed the mirror map so the next backup does not copy straight
                // back out what was just restored from the folder.
                e.putString("f:" + n, stamp(out) + "|" + en.getValue());
            }
        }
        e.apply();
        // Pushes out local files that the folder does not have yet.
        schedule(500);
        return sessions;
    }

    /**
     * Restore from a backup ZIP file that the user chose. As above, existing
     * files are never overwritten.
     */
    static synchronized int restoreFromZip(Uri zip) throws Exception {
        File dir = Store.dir(app);
        int sessions = 0;
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(
                app.getContentResolver().openInputStream(zip)))) {
            ZipEntry ze;
            while ((ze = z.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;
                String n = ze.getName();
                // Accept entries with or without a folder prefix.
                String base = n.substring(n.lastIndexOf('/') + 1);
                if (!recFile(base) || base.contains("..")) continue;
                File out = new File(dir, base);
                if (out.exists()) continue;
                File tmp = new File(dir, base + ".tmp");
                try (OutputStream o = new FileOutputStream(tmp)) {
                    // ZipInputStream returns end-of-stream at the end of the current entry, so
                    // only this entry is copied.
                    copy(z, o);
                }
                if (!tmp.renameTo(out)) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                    continue;
                }
                if (base.endsWith(".meta.json")) sessions++;
            }
        }
        schedule(500);
        return sessions;
    }

    /** Human status line for the modal: how many items are copied, and where. */
    static String status() {
        if (app == null) return "";
        int n = 0;
        // One .meta.json entry per session, so this counts sessions rather than files.
        for (String k : sp().getAll().keySet()) {
            if (k.startsWith("f:") && k.endsWith(".meta.json")) n++;
        }
        // Based on the current setting, so once access is revoked and "tree" is removed, this
        // names Documents.
        String where = (tree() != null)
                ? "the folder you picked"
                : "Documents/" + FOLDER;
        return "Safe copy: " + n + " item(s) copied to " + where
                + " on this phone. These stay even if the app is uninstalled."
                + (lastResult.isEmpty() ? "" : "\n" + lastResult);
    }

    /**
     * Neither stream is closed; the caller owns both. read returns -1 at the end, which ends the
     * loop.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        out.flush();
    }
}
