// Stand-in for ML Kit's DownloadConditions (not served here): the stand-in translator needs no
// download, so the conditions carry nothing.
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {}

    public static class Builder {
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
