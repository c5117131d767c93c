/*
 * Keeps each recording as a group of files in a "rec" folder under the app's files directory, all
 * named from one id: the audio (.m4a, else .aac), a .meta.json object, and token arrays named
 * id.kind.json. Every save goes through write, which stages to a .tmp sibling, renames it over the
 * target and then calls Mirror.changed. Reads return null or an empty array instead of throwing
 * when a file is missing or unparsable. list, summary and backupZip scan the folder and treat a
 * .meta.json file as the sign of a recording, while delete removes the known files for an id and
 * calls Mirror.remove.
 */
package lt.telvito.interpreter;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** On-disk storage for recordings and transcripts (filesDir/rec). */
final class Store {

    private Store() { }

    /**
     * Creates the folder on demand, so every path helper below works before anything has been
     * saved; the mkdirs result is not checked.
     */
    static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "rec");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File audioFile(Context ctx, String id) {
        File f = new File(dir(ctx), id + ".m4a");
        // Prefers .m4a; when neither file exists the .aac path is returned, so callers must still
        // check exists() before using it.
        if (!f.exists()) f = new File(dir(ctx), id + ".aac");
        return f;
    }

    static String audioMime(File f) {
        // Decided by extension alone: any name not ending in .m4a, including the .aac fallback, is
        // reported as audio/aac.
        return f.getName().endsWith(".m4a") ? "audio/mp4" : "audio/aac";
    }

    static File metaFile(Context ctx, String id) {
        return new File(dir(ctx), id + ".meta.json");
    }

    static File tokFile(Context ctx, String id, String kind) {
        // For example, id x and kind a give x.a.json; delete below knows only kinds a, b and c.
        return new File(dir(ctx), id + "." + kind + ".json");
    }

    /** Crash-safe write: temp + fsync + atomic rename, then mirror out. */
    static synchronized void write(File f, String content) {
        // The temp file sits beside the target, so the rename stays within one directory. The
        // method is synchronized on the class so two writers never share the same .tmp file at
        // once.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // Forcing the bytes to disk before the rename means a crash leaves either the old file
            // or the complete new one.
            out.getFD().sync();
        } catch (IOException e) {
            // If the temp file cannot be written, the target is left untouched, Mirror is not
            // notified and the caller is not told.
            return;
        }
        try {
            java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Fallback when an atomic replace is refused: a plain rename, and if that also fails
            // the temp file is removed and the old content stays; Mirror is notified in both
            // cases.
            if (!tmp.renameTo(f)) tmp.delete();
        }
        Mirror.changed();
    }

    /** Zip of the rec directory (audio + meta + tokens) for backup. */
    static File backupZip(Context ctx) throws IOException {
        // Written under the cache directory, outside rec, so the archive never includes itself or
        // earlier backups.
        File share = new File(ctx.getCacheDir(), "share");
        //noinspection ResultOfMethodCallIgnored
        share.mkdirs();
        // Minute precision: two backups made within the same minute get the same name, and the
        // second overwrites the first.
        String when = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT).format(new Date());
        File out = new File(share, "GlassInterpreter-backup-" + when + ".zip");
        File[] files = dir(ctx).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            if (files != null) {
                for (File f : files) {
                    // Skips subfolders and .tmp leftovers of an interrupted write; every other
                    // file, including orphans of partly deleted recordings, is archived under
                    // rec/.
                    if (!f.isFile() || f.getName().endsWith(".tmp")) continue;
                    zip.putNextEntry(new ZipEntry("rec/" + f.getName()));
                    try (FileInputStream in = new FileInputStream(f)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) zip.write(buffer, 0, read);
                    }
                    zip.closeEntry();
                }
            }
        }
        return out;
    }

    /** Saved-recordings stats (count + size). */
    static String summary(Context ctx) {
        File[] files = dir(ctx).listFiles();
        long size = 0;
        int recordings = 0;
        if (files != null) {
            for (File f : files) {
                // Size covers every file in the folder, but only .meta.json files count as items,
                // so audio without metadata adds megabytes but no item.
                size += f.length();
                if (f.getName().endsWith(".meta.json")) recordings++;
            }
        }
        // Integer division rounds down: 1.9 MB shows as 1 MB and anything under 1 MB as 0 MB.
        return recordings + " saved item(s), " + (size / (1024 * 1024)) + " MB";
    }

    static String read(File f) {
        // A missing file and an unreadable one both yield null, so callers cannot tell them apart.
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) bos.write(buffer, 0, read);
            // Decoding once after buffering everything keeps multi-byte UTF-8 characters intact
            // even when they straddle two reads.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    static JSONObject meta(Context ctx, String id) {
        String raw = read(metaFile(ctx, id));
        // Null for both a missing and a malformed metadata file.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    static void saveMeta(Context ctx, JSONObject meta) {
        // The target file is chosen from the object's own id field, so the caller must have set
        // it.
        write(metaFile(ctx, meta.optString("id")), meta.toString());
    }

    static JSONArray tokens(Context ctx, String id, String kind) {
        String raw = read(tokFile(ctx, id, kind));
        // Missing and malformed token files both read as an empty array, so callers see no tokens
        // rather than an error.
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static void saveTokens(Context ctx, String id, String kind, JSONArray tokens) {
        write(tokFile(ctx, id, kind), tokens.toString());
    }

    /** Metas of all saved recordings, each annotated with hasAudio/tokenCount. */
    static JSONArray list(Context ctx) {
        JSONArray all = new JSONArray();
        File[] files = dir(ctx).listFiles();
        if (files == null) return all;
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".meta.json")) continue;
            // Strips the suffix: x.meta.json gives id x.
            String id = name.substring(0, name.length() - ".meta.json".length());
            JSONObject meta = meta(ctx, id);
            if (meta == null) continue;
            try {
                File audio = audioFile(ctx, id);
                // An audio file of 1000 bytes or less is reported as absent; these annotations go
                // only into the returned objects and are not saved. tokenCount counts kind a
                // tokens only.
                meta.put("hasAudio", audio.exists() && audio.length() > 1000);
                meta.put("tokenCount", tokens(ctx, id, "a").length());
            } catch (JSONException ignored) { }
            // Order follows listFiles, which guarantees none.
            all.put(meta);
        }
        return all;
    }

    static void delete(Context ctx, String id) {
        // Each delete is tried regardless of earlier failures and no result is checked; audioFile
        // picks .m4a when present, so if both extensions exist only the .m4a is removed.
        metaFile(ctx, id).delete();
        tokFile(ctx, id, "a").delete();
        tokFile(ctx, id, "b").delete();
        tokFile(ctx, id, "c").delete();
        audioFile(ctx, id).delete();
        Mirror.remove(id);
    }
}
