// Stand-in for ML Kit's on-device translation (not served here, and no served package translates
// offline): a translator gives back the text marked with its target, e.g. "[lt] Guten Tag", and a
// model download succeeds at once.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<String> translate(String text) {
                return Tasks.forResult("[" + options.target + "] " + text);
            }

            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Tasks.forResult(null);
            }

            @Override public void close() {}
        };
    }
}
