/*
 * Runs after boot, or on one of two app-defined actions, to clear leftover update files and
 * restart the app's background work. onReceive first checks whether the OS version differs from
 * the value stored under prev_os_version. Only when it differs does it show a cleanup
 * notification, clean the A/B applied payload and later post an update-installed notification.
 * File deletion runs synchronously inside onReceive. The notification swap, preference reset, job
 * scheduling and download resume run in one delayed main-looper task, which then finishes the
 * goAsync result.
 */
package com.dortarix.systemupdate.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.activities.MainActivity;
import com.dortarix.systemupdate.helpers.DownloadUtils;
import com.dortarix.systemupdate.helpers.FileUtils;
import com.dortarix.systemupdate.helpers.UpdateUtils;
import com.dortarix.systemupdate.helpers.ab_update.UpdateEngine;
import com.dortarix.systemupdate.jobs.AnalyticsCheckInJobService;
import com.dortarix.systemupdate.jobs.UpdateCheckJobService;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();

    /**
     * Actions accepted by onReceive; an intent with any other action, or with no action at all, is
     * logged and ignored.
     */
    private final String[] ALLOWED_ACTIONS = new String[] {
            Intent.ACTION_BOOT_COMPLETED,
            "com.dortarix.systemupdate.TEST_BOOT_COMPLETED",
            "com.dortarix.systemupdate.INIT"
    };

    /**
     * Separate IDs let the delayed task cancel the cleanup notification without touching the
     * installed notification it posts right after.
     */
    public static final int NOTIFICATION_ID_INSTALLED = 8010;
    public static final int NOTIFICATION_ID_CLEANUP = 8020;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Arrays.asList(ALLOWED_ACTIONS).contains(intent.getAction())) {
            Timber.tag(TAG).w("BootReceiver called with invalid action %s", intent.getAction());
            return;
        }
        // Any pending scheduled-install alarm is dropped on every accepted run; a new one has to
        // be set again through scheduleAt or scheduleNow.
        ScheduledInstallReceiver.cancel(context);

        UpdateApplication app = (UpdateApplication) context.getApplicationContext();
        DeviceApi api = app.getDeviceApi();
        // Without a DeviceApi the receiver returns before any cleanup, so none of the jobs or
        // downloads at the end are restarted either.
        if ( null == api ) return;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing prev_os_version defaults to the current version, so updated is true only when
        // a stored value exists and differs, e.g. stored A and current B.
        boolean updated = !TextUtils.equals(pref.getString("prev_os_version", api.getCurrentVersion()), api.getCurrentVersion());
        Timber.tag(TAG).d(updated ? "Running after update" : "Running after startup");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UpdateApplication.CHANNEL_UPDATING)
                .setSmallIcon(R.drawable.ic_notification_new_update)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notification_cleanup_title))
                .setProgress(0, 100, true)
                .setSilent(true)
                .setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing, indeterminate cleanup notification appears only after an update; on a plain
        // boot the cleanup runs without it.
        if (notificationManager != null && updated) {
            notificationManager.notify(NOTIFICATION_ID_CLEANUP, builder.build());
        }

        long start = SystemClock.elapsedRealtime();
        File updateFolder = FileUtils.getTargetUpdateFolder(context);
        if ( updateFolder != null ){
            Timber.tag(TAG).d( "Checking " + updateFolder + " for old update files to delete");
            // Only files for the version now running (the update-<version>_ prefix) and local-
            // files are removed; update files for other versions stay.
            File[] files = updateFolder.listFiles(file -> file.getName().startsWith("update-" + api.getCurrentVersion() + "_")
                    || file.getName().startsWith("local-"));
            if (files != null) {
                for (File f : files) {
                    boolean result = f.delete();
                    Timber.tag(TAG).d( "Delete %s returned %s", f.getPath(), result);
                }
            }
        } else {
            Timber.tag(TAG).w( "getTargetUpdateFolder returned NULL!" );
        }

        File otaDataFolder = FileUtils.getOtaDataFolder();
        // Every entry of the OTA data folder is deleted on each accepted run, not only after an
        // update; a null listing skips the loop.
        File[] otaDataFiles = otaDataFolder.listFiles();
        if (otaDataFiles != null) {
            for (File f : otaDataFiles) {
                boolean result = f.delete();
                Timber.tag(TAG).d("Delete %s returned %s", f.getPath(), result);
            }
        }

        // The applied payload is cleaned through UpdateEngine only after an update and only where
        // A/B updates are supported.
        if (updated && UpdateUtils.isAbUpdateSupported()) {
            UpdateEngine updateEngine = ((UpdateApplication) context.getApplicationContext()).getUpdateEngine();
            if (updateEngine != null) {
                updateEngine.cleanupAppliedPayload();
            }
        }

        // After an update, keep the cleanup notification visible for at least 10 seconds. The rest
        // runs on the main looper when that time is up, so the main thread is not blocked, and
        // the broadcast stays pending until then.
        long duration = SystemClock.elapsedRealtime() - start;
        // For example, if cleanup took 2500 ms, leftTime is 7500 and the task runs 7.5 s later; if
        // it took over 10 s, or no update happened, the delay is 0.
        long leftTime = 10000 - duration;
        // goAsync keeps the broadcast pending after onReceive returns; pendingResult.finish must
        // stay the final step of the posted task.
        final PendingResult pendingResult = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID_CLEANUP);
            }

            if (updated) {
                // The installed notification opens MainActivity in a fresh task, with the
                // release-notes command set both as the action and as an extra.
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationIntent.setAction(MainActivity.ACTION_COMMAND_RELEASE_NOTES);
                notificationIntent.putExtra(MainActivity.EXTRA_COMMAND, MainActivity.ACTION_COMMAND_RELEASE_NOTES);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder updatedBuilder = new NotificationCompat.Builder(context, UpdateApplication.CHANNEL_UPDATING)
                        .setSmallIcon(R.drawable.ic_notification_new_update)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getString(R.string.notification_update_installed_title))
                        .setContentText(context.getString(R.string.notification_update_installed_body))
                        .setContentIntent(pendingIntent);

                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID_INSTALLED, updatedBuilder.build());
                }
            }

            // Removing the key makes the next run count as a plain boot unless a new value is
            // stored; commit writes it synchronously before the jobs below start.
            pref.edit().remove( "prev_os_version" ).commit();

            UpdateUtils.setPublicUpdateStatus(context, null);

            // Update checks, analytics check-ins and downloads are restarted here, after the
            // delay, on every accepted run, whether or not an update happened.
            UpdateCheckJobService.startLocalCheck(context);
            UpdateCheckJobService.schedulePeriodic(context, UpdateCheckJobService.INTERVAL_ONE_DAY);

            AnalyticsCheckInJobService.schedulePeriodic(context, AnalyticsCheckInJobService.INTERVAL_ONE_DAY);

            DownloadUtils.updateNetworkType(context);
            DownloadUtils.getFetchInstance(context).resumeAll();
            pendingResult.finish();
        }, leftTime > 0 && updated ? leftTime : 0);
    }
}
