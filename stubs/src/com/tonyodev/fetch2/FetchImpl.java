// Stand-in for the Fetch download library (not served on Maven Central): the Fetch
// implementation. State is kept in memory (field `downloads`, the live objects by id). Each
// instance downloads with HttpURLConnection on its own single worker thread, writing directly
// to the request's file. Listener and Func callbacks run on the main looper and get snapshot
// copies. Network types are recorded only: there is no network gating (nothing ever waits for
// Wi-Fi). Nothing here pauses a download; resumeAll restarts PAUSED ones from byte 0.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class FetchImpl implements Fetch {
    /**
     * Progress is reported at most once every 300 ms, and this cannot be changed. The library's
     * FetchConfiguration lets the reporting interval be set.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 300_000_000L;

    private final FetchConfiguration configuration;
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * One daemon worker runs every transfer in turn, whatever the configured concurrent limit,
     * where the library runs up to that many at once. A queued download waits behind the current
     * one, including that one's 15 s connect and 30 s read timeouts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fetch-worker");
        t.setDaemon(true);
        return t;
    });
    private NetworkType globalNetworkType = NetworkType.ALL;
    /** The download the worker is transferring, and its connection (guarded by this). */
    private Download activeDownload;
    private URLConnection activeConnection;

    FetchImpl(FetchConfiguration configuration) {
        this.configuration = configuration;
    }

    private interface Callback {
        void call(FetchListener listener, Download snapshot);
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        Download live;
        synchronized (this) {
            for (Download d : downloads.values()) {
                if (d.file.equals(request.getFile())) {
                    if (onError != null) {
                        postToMain(() -> onError.call(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST));
                    }
                    return this;
                }
            }
            int id = (request.getUrl() + request.getFile()).hashCode();
            while (downloads.containsKey(id)) {
                id++;
            }
            live = new Download(id, request);
            live.status = Status.QUEUED;
            downloads.put(id, live);
        }
        if (onEnqueued != null) {
            postToMain(() -> onEnqueued.call(request));
        }
        // waitingOnNetwork is always false here because nothing waits for a network. The library
        // reports true while a download waits for its network type.
        notifyListeners(live, (l, d) -> l.onQueued(d, false));
        executor.execute(() -> transfer(live));
        return this;
    }

    @Override
    public Fetch getDownloadsInGroup(int group, Func<List<Download>> callback) {
        List<Download> result = new ArrayList<>();
        synchronized (this) {
            for (Download d : downloads.values()) {
                if (d.group == group) {
                    result.add(d.copy());
                }
            }
        }
        postToMain(() -> callback.call(result));
        return this;
    }

    @Override
    public Fetch removeGroup(int group) {
        List<Integer> ids = new ArrayList<>();
        synchronized (this) {
            for (Download d : downloads.values()) {
                if (d.group == group) {
                    ids.add(d.id);
                }
            }
        }
        for (int id : ids) {
            remove(id);
        }
        return this;
    }

    @Override
    public Fetch remove(int id) {
        URLConnection toClose = null;
        Download live;
        synchronized (this) {
            live = downloads.remove(id);
            if (live == null) {
                return this;
            }
            live.status = Status.REMOVED;
            if (activeDownload == live) {
                toClose = activeConnection;
            }
        }
        if (toClose instanceof HttpURLConnection) {
            // Closes the socket, so a blocked read in the worker fails and the worker stops.
            ((HttpURLConnection) toClose).disconnect();
        }
        // Removing also deletes the file, even a completed one. In the library, remove keeps the
        // downloaded file and delete is the call that erases it.
        new File(live.file).delete();
        return this;
    }

    @Override
    public Fetch resumeAll() {
        List<Download> resumed = new ArrayList<>();
        synchronized (this) {
            for (Download d : downloads.values()) {
                if (d.status == Status.PAUSED) {
                    d.status = Status.QUEUED;
                    resumed.add(d);
                }
            }
        }
        for (Download d : resumed) {
            notifyListeners(d, FetchListener::onResumed);
            executor.execute(() -> transfer(d));
        }
        return this;
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    @Override
    public Set<FetchListener> getListenerSet() {
        return new LinkedHashSet<>(listeners);
    }

    @Override
    public synchronized Fetch setGlobalNetworkType(NetworkType networkType) {
        // Recorded only; downloads never wait for a network type.
        this.globalNetworkType = networkType;
        return this;
    }

    /** Caller holds the lock. */
    private boolean isLive(Download live) {
        return downloads.get(live.id) == live;
    }

    /** Runs on the worker thread. */
    private void transfer(Download live) {
        synchronized (this) {
            if (!isLive(live) || live.status != Status.QUEUED) {
                return;
            }
            live.status = Status.DOWNLOADING;
            live.error = Error.NONE;
            live.downloaded = 0;
            live.total = -1;
            live.downloadedBytesPerSecond = -1;
            live.etaInMilliSeconds = -1;
            activeDownload = live;
        }
        File file = new File(live.file);
        URLConnection connection = null;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            connection = new URL(live.url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            synchronized (this) {
                if (!isLive(live)) {
                    return;
                }
                activeConnection = connection;
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    fail(live, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code + " for " + live.url));
                    return;
                }
            }
            long total = connection.getContentLengthLong();
            synchronized (this) {
                live.total = total;
            }
            long start = System.nanoTime();
            long lastReport = start;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    long now = System.nanoTime();
                    synchronized (this) {
                        if (!isLive(live)) {
                            break;
                        }
                        live.downloaded += n;
                        updateSpeed(live, now - start);
                    }
                    if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                        lastReport = now;
                        notifyListeners(live, (l, d) ->
                                l.onProgress(d, d.getEtaInMilliSeconds(), d.getDownloadedBytesPerSecond()));
                    }
                }
            }
            synchronized (this) {
                if (!isLive(live)) {
                    file.delete();
                    return;
                }
                if (live.total >= 0 && live.downloaded != live.total) {
                    throw new IOException("Got " + live.downloaded + " of " + live.total + " bytes from " + live.url);
                }
                live.total = live.downloaded;
                updateSpeed(live, System.nanoTime() - start);
                live.etaInMilliSeconds = 0;
            }
            notifyListeners(live, (l, d) ->
                    l.onProgress(d, d.getEtaInMilliSeconds(), d.getDownloadedBytesPerSecond()));
            synchronized (this) {
                live.status = Status.COMPLETED;
            }
            notifyListeners(live, FetchListener::onCompleted);
        } catch (IOException e) {
            boolean removed;
            synchronized (this) {
                removed = !isLive(live);
            }
            if (removed) {
                file.delete();
            } else {
                fail(live, Error.UNKNOWN, e);
            }
        } finally {
            synchronized (this) {
                activeConnection = null;
                activeDownload = null;
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Caller holds the lock. */
    private static void updateSpeed(Download live, long elapsedNanos) {
        long elapsedMillis = Math.max(1, elapsedNanos / 1_000_000);
        live.downloadedBytesPerSecond = live.downloaded * 1000 / elapsedMillis;
        if (live.total > 0 && live.downloadedBytesPerSecond > 0) {
            live.etaInMilliSeconds = Math.max(0, live.total - live.downloaded) * 1000 / live.downloadedBytesPerSecond;
        } else {
            live.etaInMilliSeconds = -1;
        }
    }

    private void fail(Download live, Error error, Throwable throwable) {
        synchronized (this) {
            if (!isLive(live)) {
                return;
            }
            live.status = Status.FAILED;
            live.error = error;
            live.etaInMilliSeconds = -1;
        }
        notifyListeners(live, (l, d) -> l.onError(d, error, throwable));
    }

    /** Looks the main looper up on every post, so a long-lived instance follows a reset looper. */
    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Snapshots now, delivers on the main looper unless the download was removed meanwhile. */
    private void notifyListeners(Download live, Callback callback) {
        Download snapshot;
        synchronized (this) {
            snapshot = live.copy();
        }
        postToMain(() -> {
            synchronized (this) {
                if (!isLive(live)) {
                    return;
                }
            }
            for (FetchListener listener : listeners) {
                callback.call(listener, snapshot);
            }
        });
    }
}
