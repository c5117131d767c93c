// Stand-in for ML Kit's TranslatorOptions (not served here): a translation direction.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String code) { source = code; return this; }

        public Builder setTargetLanguage(String code) { target = code; return this; }

        /**
         * Here build makes no check on the two languages, so one never set stays null; ML Kit's
         * builder, by contrast, requires both.
         */
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
