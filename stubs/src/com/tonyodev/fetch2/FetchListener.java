// Stand-in for the Fetch download library (not served on Maven Central): download callbacks,
// delivered on the main looper with a snapshot of the download.
package com.tonyodev.fetch2;

public interface FetchListener {
    void onQueued(Download download, boolean waitingOnNetwork);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);
}
