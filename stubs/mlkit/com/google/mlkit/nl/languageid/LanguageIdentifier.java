// Stand-in for ML Kit's LanguageIdentifier (not served here).
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface LanguageIdentifier extends AutoCloseable {
    /** The most likely language's tag, or "und" when unsure. */
    Task<String> identifyLanguage(String text);

    Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text);

    @Override void close();
}
