// Stand-in for the Fetch download library (not served on Maven Central): a FetchListener
// with empty bodies, to override only what is needed.
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {
    }

    @Override
    public void onCompleted(Download download) {
    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
    }

    @Override
    public void onPaused(Download download) {
    }

    @Override
    public void onResumed(Download download) {
    }

    @Override
    public void onCancelled(Download download) {
    }
}
