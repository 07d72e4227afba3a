// Stand-in for the Fetch download library (not served on Maven Central): the state of one
// download. FetchImpl changes its own live objects; callers only ever get snapshot copies.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.io.Serializable;

public class Download implements Serializable {
    private static final long serialVersionUID = 1L;

    final int id;
    final String url;
    final String file;
    final int group;
    final NetworkType networkType;
    final Extras extras;
    Status status = Status.NONE;
    Error error = Error.NONE;
    long downloaded;
    long total = -1;
    long downloadedBytesPerSecond = -1;
    long etaInMilliSeconds = -1;

    Download(int id, Request request) {
        this(id, request.getUrl(), request.getFile(), request.getGroupId(),
                request.getNetworkType(), request.getExtras());
    }

    private Download(int id, String url, String file, int group, NetworkType networkType, Extras extras) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.group = group;
        this.networkType = networkType;
        this.extras = extras;
    }

    /** A copy of the current state (Extras never change, so they are shared). */
    Download copy() {
        Download d = new Download(id, url, file, group, networkType, extras);
        d.status = status;
        d.error = error;
        d.downloaded = downloaded;
        d.total = total;
        d.downloadedBytesPerSecond = downloadedBytesPerSecond;
        d.etaInMilliSeconds = etaInMilliSeconds;
        return d;
    }

    public int getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public Extras getExtras() {
        return extras;
    }

    public String getFile() {
        return file;
    }

    /** Percent 0..100, or -1 while the total size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        if (total <= 0) {
            return -1;
        }
        return (int) Math.min(100, downloaded * 100 / total);
    }

    /** -1 while unknown. */
    public long getDownloadedBytesPerSecond() {
        return downloadedBytesPerSecond;
    }

    /** -1 while unknown. */
    public long getEtaInMilliSeconds() {
        return etaInMilliSeconds;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    @Override
    public String toString() {
        return "Download{id=" + id + ", status=" + status + ", error=" + error
                + ", url=" + url + ", file=" + file + ", group=" + group
                + ", downloaded=" + downloaded + ", total=" + total + ", progress=" + getProgress()
                + ", bytesPerSecond=" + downloadedBytesPerSecond + ", eta=" + etaInMilliSeconds
                + ", networkType=" + networkType + ", extras=" + extras + "}";
    }
}
