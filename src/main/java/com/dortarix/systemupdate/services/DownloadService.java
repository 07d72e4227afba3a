/*
 * Downloads a system update in the background and tracks it through verification, using a Fetch
 * download manager and a JobIntentService work queue. The download action turns an UpdateInfo into
 * a Fetch request that writes a ".partial" file in the download folder, tagged with one fixed
 * group ID. A listener turns Fetch callbacks into UpdateStatusEvent posts on the EventBus. When a
 * download completes, a worker thread checks the file's MD5, copies it into the target update
 * folder and posts READY_TO_UPDATE. The check action reads the group's downloads and reconciles
 * them with local files and the cached UpdateInfo. Every helper reads the fetch field, which each
 * work item sets first.
 */
package com.dortarix.systemupdate.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.activities.MainActivity;
import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.helpers.DownloadUtils;
import com.dortarix.systemupdate.helpers.FileUtils;
import com.dortarix.systemupdate.helpers.ManagedSettings;
import com.dortarix.systemupdate.helpers.UpdateCache;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * JobIntentService hands each enqueued intent to onHandleWork one at a time on a background
 * thread, so the two actions never run at the same moment here, though the threads they start can.
 */
public class DownloadService extends JobIntentService {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Action strings that onHandleWork dispatches on; any other action is ignored.
     */
    static final String ACTION_DOWNLOAD = "com.dortarix.systemupdate.action.ACTION_DOWNLOAD";
    static final String ACTION_CHECK = "com.dortarix.systemupdate.action.ACTION_CHECK";
    static final String EXTRA_ALLOW_METERED = "allow_metered";
    static final String EXTRA_STARTED_FROM_NOTIFICATION = "started_from_notification";
    /**
     * Both static starters enqueue with this same ID, so all work for this service goes into one
     * queue.
     */
    static final int JOB_ID = 1001;

    /**
     * Every request this service enqueues is tagged with this group, which is how startDownload
     * clears old requests and how checkFetchQueue finds current ones.
     */
    public static final int GROUP_ID = -1246295935;
    public static final int NOTIFICATION_ID_READY_TO_INSTALL = 8002;
    /**
     * Posted when a download finishes and the main activity is not showing; cancelled again on
     * READY_TO_UPDATE and NONE.
     */
    public static final int NOTIFICATION_ID_VERIFYING = 8005;

    public static void startDownload(Context context, UpdateInfo updateInfo) {
        startDownload(context, updateInfo, false);
    }

    /**
     * The metered-network setting is read here, at enqueue time, and travels in the intent, so a
     * later settings change does not affect work already queued.
     */
    public static void startDownload(Context context, UpdateInfo updateInfo, boolean startedFromNotification) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.putExtra("update_info", updateInfo);
        intent.putExtra(EXTRA_ALLOW_METERED, ManagedSettings.allowMeteredDownload(context));
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, startedFromNotification);
        enqueueWork(context, DownloadService.class, JOB_ID, intent);
    }

    public static void startLocalCheck(Context context, UpdateInfo updateInfo) {
        Intent intent = new Intent(ACTION_CHECK);
        intent.putExtra("update_info", updateInfo);
        enqueueWork(context, DownloadService.class, JOB_ID, intent);
    }

    /**
     * Set at the start of every onHandleWork and then read by the listener, both worker threads
     * and all helpers, so none of them may run before a work item has been handled.
     */
    private Fetch fetch;

    @Override
    protected void onHandleWork(Intent intent) {
        Timber.tag(TAG).i("onHandleWork: called with %s", intent.getAction());

        fetch = DownloadUtils.getFetchInstance(this);

        // May be null; startDownload returns early in that case after clearing the new-update
        // notification.
        UpdateInfo updateInfo = (UpdateInfo) intent.getSerializableExtra("update_info");

        if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            // The listener must be in place before the request is enqueued, or early
            // queued/progress callbacks would post no status.
            ensureFetchListener();

            startDownload(
                    updateInfo,
                    intent.getBooleanExtra(EXTRA_ALLOW_METERED, false),
                    intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)
            );
        } else if (ACTION_CHECK.equals(intent.getAction())) {
            checkFetchQueue();
        }
    }

    /**
     * Compares what Fetch holds in GROUP_ID with local files and the cached UpdateInfo, and posts
     * a single resulting status. It runs on its own thread, started from the getDownloadsInGroup
     * callback, so file deletion and hashing-related work stay off that callback.
     */
    private class LocalFileCheckThread extends Thread {
        private final List<Download> downloads;

        LocalFileCheckThread(List<Download> downloads) {
            this.downloads = downloads;
        }

        @Override
        public void run() {
            super.run();

            Timber.tag(TAG).i("handleActionStart: found " + downloads.size() + " downloads in group");

            // An empty group means nothing can resume, so every leftover partial file and the
            // cached update are dropped and the status goes back to UNKNOWN.
            if (downloads.size() == 0) {
                // If there are no downloads in the fetch queue, delete any partial files, so we can
                // start fresh

                File downloadFolder = FileUtils.getDownloadFolder(getApplicationContext());
                // Only files ending in ".partial" are deleted; finished zips in the target update
                // folder are kept.
                File[] files = downloadFolder.listFiles((file, name) -> name.endsWith(".partial"));
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                UpdateCache.getInstance(DownloadService.this).delete();

                setStatus(Status.UNKNOWN);
            } else {
                UpdateCache updateCache = UpdateCache.getInstance(DownloadService.this);
                // The update to match comes from the cache, not from the intent that started the
                // check.
                UpdateInfo updateInfo = updateCache.get();

                if (updateInfo == null) {
                    Timber.w("LocalFileCheckThread failed to load UpdateInfo");
                    setStatus(Status.UNKNOWN);
                } else {
                    for (Download download : downloads) {
                        // Each download's extras hold the map written by toMap at enqueue time, so
                        // the update it belongs to can be rebuilt and matched by name alone.
                        UpdateInfo downloadUpdateInfo = UpdateInfo.fromMap(download.getExtras().getMap());
                        if (updateInfo.getName().equals(downloadUpdateInfo.getName())) {
                            // Active states re-attach the listener so later progress keeps
                            // posting; COMPLETED goes straight to verification using the cached
                            // hash; terminal states delete the file, drop the listener and remove
                            // the Fetch record so a new download can start.
                            switch (download.getStatus()) {
                                case ADDED:
                                case QUEUED:
                                    setStatus(Status.QUEUED, download);
                                    ensureFetchListener();
                                    break;
                                case DOWNLOADING:
                                    setStatus(Status.DOWNLOADING, download);
                                    ensureFetchListener();
                                    break;
                                case COMPLETED:
                                    setStatus(Status.DOWNLOADED, download);
                                    verifyDownload(download, download.getFile(), updateInfo.getDownloadHash());
                                    break;
                                case PAUSED:
                                    setStatus(Status.PAUSED, download);
                                    ensureFetchListener();
                                    break;
                                case CANCELLED:
                                case DELETED:
                                case REMOVED:
                                case FAILED:
                                case NONE:
                                    new File(download.getFile()).delete();
                                    setStatus(Status.UNKNOWN);
                                    clearFetchListener();
                                    fetch.remove(download.getId());
                                    break;
                                // Any other status skips this download and tries the next one;
                                // every handled case instead reaches the return below, so the
                                // first matching download decides the status.
                                default:
                                    continue;
                            }

                            return;
                        }
                    }

                    // There were downloads, but none of them were for the desired update!
                    setStatus(Status.UNKNOWN);
                }
            }
        }
    }

    /**
     * One shared instance, so ensureFetchListener and clearFetchListener add and remove the same
     * object.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onQueued(@NonNull Download download, boolean waitingOnNetwork) {
            setStatus(Status.QUEUED);
        }

        @Override
        public void onCompleted(@NonNull Download download) {
            // Posting DOWNLOADED first shows the verifying notification before the hash check
            // starts on its thread.
            setStatus(Status.DOWNLOADED, download);
            verifyDownload(download);
        }

        @Override
        public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            super.onError(download, error, throwable);
            Timber.tag(TAG).e("onError: download failed with %s", error.toString());
            setStatus(Status.FAILED, download);
        }

        @Override
        public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            setStatus(Status.DOWNLOADING, download);
        }

        @Override
        public void onPaused(@NonNull Download download) {
            setStatus(Status.PAUSED, download);
        }

        @Override
        public void onResumed(@NonNull Download download) {
            setStatus(Status.DOWNLOADING, download);
        }

        @Override
        public void onCancelled(@NonNull Download download) {
            Timber.tag(TAG).i("onCancelled: download was cancelled");
            // Cancellation posts UNKNOWN with no download attached, the same as the terminal cases
            // in the local check.
            setStatus(Status.UNKNOWN);
        }
    };

    /**
     * Checks a completed download's MD5 and moves it into the target update folder, posting
     * READY_TO_UPDATE, FAILED or NONE.
     */
    private class VerifyDownloadThread extends Thread {
        private final Download download;
        private final String file;
        private final String downloadHash;

        VerifyDownloadThread(Download download, String file, String downloadHash) {
            this.download = download;
            this.file = file;
            this.downloadHash = downloadHash;
        }

        @Override
        public void run() {
            // Download completed and we need to verify the hash
            super.run();

            File targetUpdateFolder = FileUtils.getTargetUpdateFolder(getApplicationContext());
            targetUpdateFolder.mkdirs();

            // For example ".../update-foo_abc.zip.partial" becomes "update-foo_abc.zip" in the
            // target folder; replace removes every occurrence of ".partial", not just the suffix.
            String filename = file.replace(".partial", "");
            File partialFile = new File(file);
            File finishedFile = new File(filename);
            File targetFile = new File(targetUpdateFolder, finishedFile.getName());

            // Partial file gone but target present means an earlier run already moved it, so the
            // update is ready without hashing again.
            if (!partialFile.exists() && targetFile.exists()) {
                setStatus(Status.READY_TO_UPDATE, download, targetFile);
            } else {
                if (partialFile.exists()) {
                    // downloadHash is compared as an MD5 of the whole partial file.
                    boolean checkSuccessful = FileUtils.checkMD5(downloadHash, partialFile);
                    if (checkSuccessful) {
                        boolean result = false;
                        try {
                            // Copy then delete rather than rename; the delete result is only
                            // logged, and READY_TO_UPDATE is posted even if the partial file stays
                            // behind.
                            FileUtils.copyFile(partialFile, targetFile);
                            result = partialFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(Status.FAILED);
                            return;
                        }
                        Timber.d("Moved " + partialFile + " to " + targetFile + " with result:" + result);
                        setStatus(Status.READY_TO_UPDATE, download, targetFile);
                    } else {
                        // Deleting the bad file matters because startDownload refuses to start
                        // while the partial file exists, so leaving it would block any retry.
                        partialFile.delete();
                        setStatus(Status.FAILED);
                    }
                } else {
                    // With neither file present the Fetch record is useless, so it is removed and
                    // NONE is posted, which also cancels the verifying notification.
                    fetch.remove(download.getId());
                    setStatus(Status.NONE);
                }
            }
        }
    }

    private void setStatus(Status status) {
        setStatus(status, null, null);
    }

    private void setStatus(Status status, Download download) {
        setStatus(status, download, null);
    }

    /**
     * Posts the event first, then updates notifications for three statuses. New notifications are
     * only shown when the main activity is not active, since the activity is assumed to show the
     * status itself; cancelling the verifying notification happens either way.
     */
    private void setStatus(Status status, Download download, File updateFile) {
        Timber.tag(TAG).i("setStatus: " + status + ", with download " + toString(this, download) + ", with file " + updateFile);

        UpdateStatusEvent updateStatusEvent = new UpdateStatusEvent(status);
        if (download != null) {
            updateStatusEvent.setCurrentDownload(download);
        }
        if (updateFile != null) {
            updateStatusEvent.setUpdateFile(updateFile);
        }
        EventBus.getDefault().post(updateStatusEvent);

        if (status == Status.DOWNLOADED) {
            Timber.i("Show info that we are checking the local file");
            if (!((UpdateApplication) getApplicationContext()).isMainActivityActive()) {
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UpdateApplication.CHANNEL_UPDATING)
                        .setSmallIcon(R.drawable.ic_notification_new_update)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.notification_updates_verifying_title))
                        .setContentText(getString(R.string.notification_updates_verifying_body))
                        .setContentIntent(pendingIntent)
                        .setProgress(0, 1, true)
                        .setOngoing(true)
                        .setAutoCancel(false);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID_VERIFYING, builder.build());
                }
            }
        } else if (status == Status.READY_TO_UPDATE) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancelled whether or not the activity is showing, so the verifying notification
                // never stays next to the ready one.
                notificationManager.cancel(NOTIFICATION_ID_VERIFYING);
            }

            if (!((UpdateApplication) getApplicationContext()).isMainActivityActive()) {
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The install command is set as both action and extra on the intent MainActivity
                // receives.
                resultIntent.setAction(MainActivity.ACTION_COMMAND_INSTALL);
                resultIntent.putExtra(MainActivity.EXTRA_COMMAND, MainActivity.ACTION_COMMAND_INSTALL);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UpdateApplication.CHANNEL_UPDATING)
                        .setSmallIcon(R.drawable.ic_notification_new_update)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.notification_updates_ready_to_install_title))
                        .setContentText(getString(R.string.notification_updates_ready_to_install_body))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(false);
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID_READY_TO_INSTALL, builder.build());
                }
            }
        } else if (status == Status.NONE) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID_VERIFYING);
            }
        }
    }

    private void startDownload(UpdateInfo updateInfo, boolean allowMeteredDownload, boolean startedFromNotification) {
        // Clear update available notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Done before the null check, so the new-update notification is cleared even when no
            // update info arrived.
            notificationManager.cancel(UpdateCheckService.NOTIFICATION_ID_NEW_UPDATE);
        }

        if (updateInfo == null) {
            return;
        }

        // Name "foo" with hash "abc" gives "update-foo_abc.zip.partial", so the same update always
        // maps to the same path and a different hash gets a different file.
        File file = new File(FileUtils.getDownloadFolder(this).getPath(), "update-" + updateInfo.getName() + "_" + updateInfo.getDownloadHash() + ".zip.partial");
        // An existing partial file may belong to a download Fetch still holds, so the queue is
        // reconciled instead of starting over.
        if (file.exists()) {
            Timber.w("handleActionDownload: won't start download because partial file exists locally");
            checkFetchQueue();
        } else {
            File targetUpdateFolder = FileUtils.getTargetUpdateFolder(this);
            String filename = file.getPath().replace(".partial", "");
            File finishedFile = new File(filename);
            File targetFile = new File(targetUpdateFolder, finishedFile.getName());

            // A finished zip already in the target folder also goes through the check path, which
            // can post READY_TO_UPDATE without downloading again.
            if (targetFile.exists()) {
                Timber.w("handleActionDownload: won't start download because completed file exists locally");
                checkFetchQueue();
            } else {
                // Older requests in the group are removed before the new one is added, so the
                // check path sees only requests from this enqueue onward.
                fetch.removeGroup(GROUP_ID);

                String downloadUrl = updateInfo.getDownloadUrl();
                final Request request = new Request(downloadUrl, file.getPath());
                request.setGroupId(GROUP_ID);

                if (allowMeteredDownload) {
                    request.setNetworkType(NetworkType.ALL);
                } else {
                    request.setNetworkType(NetworkType.WIFI_ONLY);
                }

                // The extras carry the full UpdateInfo, which the listener and the local check
                // rebuild with fromMap.
                Map<String, String> extras = updateInfo.toMap();
                request.setExtras(new Extras(extras));

                // Both enqueue callbacks only log; status changes come from the listener.
                fetch.enqueue(request, updatedRequest -> Timber.tag(TAG).i("fetch: %s", updatedRequest),
                        error -> Timber.tag(TAG).e("fetch: " + downloadUrl + " - " + error));
            }
        }
    }

    /**
     * Fetch returns the group's downloads through a callback, and the reconciling work runs on a
     * new LocalFileCheckThread started from it.
     */
    private void checkFetchQueue() {
        fetch.getDownloadsInGroup(GROUP_ID, downloads -> {
            new LocalFileCheckThread(downloads).start();
        });
    }

    /**
     * Takes the expected hash from the download's own extras, whereas the local check passes the
     * hash from the cached UpdateInfo.
     */
    private void verifyDownload(Download download) {
        UpdateInfo downloadUpdateInfo = UpdateInfo.fromMap(download.getExtras().getMap());
        verifyDownload(download, download.getFile(), downloadUpdateInfo.getDownloadHash());
    }

    private void verifyDownload(Download download, String file, String downloadHash) {
        // The listener is detached first, so Fetch events stop posting statuses while the thread
        // decides the result.
        clearFetchListener();
        new VerifyDownloadThread(download, file, downloadHash).start();
    }

    private void ensureFetchListener() {
        // Adds only when the set is empty, so calling this on every DOWNLOAD or active check never
        // registers a listener twice.
        if (fetch.getListenerSet().size() == 0) {
            fetch.addListener(fetchListener);
        }
    }

    private void clearFetchListener() {
        // Removes only when something is registered; the check is on any listener, not this one in
        // particular.
        if (fetch.getListenerSet().size() > 0) {
            fetch.removeListener(fetchListener);
        }
    }

    /**
     * Builds a log-only description; a null download prints "null" so the status-only setStatus
     * overloads can log without a download.
     */
    private static String toString(Context context, Download download) {
        if (download == null) {
            return "null";
        }

        return "[Download: ID=" + download.getId()
                + ", NetworkType=" + download.getNetworkType()
                + ", Progress=" + download.getProgress()
                + ", Speed=" + DownloadUtils.getDownloadSpeedString(context, download.getDownloadedBytesPerSecond())
                + ", ETA=" + DownloadUtils.getETAString(context, download.getEtaInMilliSeconds())
                + ", File=" + download.getFile()
                + "]";
    }
}
