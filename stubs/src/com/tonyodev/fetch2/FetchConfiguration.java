// Stand-in for the Fetch download library (not served on Maven Central): instance settings.
// The stand-in always runs one download at a time, whatever the limit says.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    private final int downloadConcurrentLimit;

    private FetchConfiguration(int downloadConcurrentLimit) {
        this.downloadConcurrentLimit = downloadConcurrentLimit;
    }

    public int getDownloadConcurrentLimit() {
        return downloadConcurrentLimit;
    }

    public static class Builder {
        private int downloadConcurrentLimit = 1;

        public Builder(Context context) {
            // The context is not needed: state is kept in memory only.
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            this.downloadConcurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(downloadConcurrentLimit);
        }
    }
}
