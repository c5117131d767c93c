// Stand-in for ML Kit's language identification (not served here): hands the work on to
// optimaize's language detector and answers with completed play-services Tasks.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.util.ArrayList;
import java.util.List;

public final class LanguageIdentification {
    private static LanguageDetector detector;

    private LanguageIdentification() {}

    private static synchronized LanguageDetector detector() {
        if (detector == null) {
            try {
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return detector;
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier() {
            @Override public Task<String> identifyLanguage(String text) {
                com.google.common.base.Optional<LdLocale> l = detector().detect(text);
                return Tasks.forResult(l.isPresent() ? l.get().getLanguage() : "und");
            }

            @Override public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
                List<IdentifiedLanguage> out = new ArrayList<>();
                for (DetectedLanguage d : detector().getProbabilities(text))
                    out.add(new IdentifiedLanguage(d.getLocale().getLanguage(), (float) d.getProbability()));
                if (out.isEmpty()) out.add(new IdentifiedLanguage("und", 1f));
                return Tasks.forResult(out);
            }

            // Does nothing in this stub, unlike ML Kit, where close releases the identifier's
            // resources.
            @Override public void close() {}
        };
    }
}
