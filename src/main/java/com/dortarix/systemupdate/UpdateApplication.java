/*
 * Application singleton that wires the updater together: at start it sets up logging trees, picks
 * the DeviceApi for the hardware, creates notification channels, installs the default EventBus and
 * binds the A/B UpdateEngine. Progress flows from the UpdateEngine callback as
 * ProgressDialogEvent, which drives the installing notification and is re-posted as an
 * UpdateStatusEvent. Each status event handled is stored and may start a check or schedule an
 * install, depending on the managed mode. Update check results start downloads or post LATEST or
 * NOT_CHECKED, and errors surface as a single overlay dialog while activity callbacks track
 * whether MainActivity is visible.
 */
package com.dortarix.systemupdate;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.systemupdate.activities.MainActivity;
import com.dortarix.systemupdate.events.ErrorDialogEvent;
import com.dortarix.systemupdate.events.EventBusIndex;
import com.dortarix.systemupdate.events.ProgressDialogEvent;
import com.dortarix.systemupdate.events.UpdateCheckEvent;
import com.dortarix.systemupdate.events.UpdateEngineCompleteEvent;
import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.helpers.AttributeFile;
import com.dortarix.systemupdate.helpers.DownloadUtils;
import com.dortarix.systemupdate.helpers.FileUtils;
import com.dortarix.systemupdate.helpers.ManagedSettings;
import com.dortarix.systemupdate.helpers.SystemProperties;
import com.dortarix.systemupdate.helpers.UpdateUtils;
import com.dortarix.systemupdate.helpers.ab_update.UpdateEngine;
import com.dortarix.systemupdate.helpers.ab_update.UpdateEngineCallback;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.receivers.RebootNowReceiver;
import com.dortarix.systemupdate.receivers.ScheduledInstallReceiver;
import com.dortarix.systemupdate.services.DownloadService;
import com.dortarix.systemupdate.services.UpdateCheckService;
import com.dortarix.timberlogprovider.LogProviderReportingTree;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Registers itself both as its own activity lifecycle listener and as an EventBus subscriber, so
 * both sets of callbacks share the fields below. The subscriber methods run on the main or a
 * background thread, as their annotations say.
 */
public class UpdateApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "UpdateApplication";

    @SuppressWarnings("WeakerAccess")
    public static final String CHANNEL_NEW_UPDATE = "com.handheld.updater.channel.new_update";
    @SuppressWarnings("WeakerAccess")
    public static final String CHANNEL_UPDATING = "com.handheld.updater.channel.updating";
    /**
     * Shared id for the installing progress notification: each progress update replaces it in
     * place, and the dismiss, error and reboot-ready paths cancel it.
     */
    public static final int NOTIFICATION_ID_INSTALLING = 8020;

    // Used to determine if the MainActivity is active or not.
    private boolean mainActivityActive;

    // Error dialog instance.
    private MaterialDialog errorDialog = null;
    /**
     * Null when DeviceApi.get finds no match for the hardware; onCreate then returns early and
     * getDeviceApi hands out null.
     */
    private DeviceApi deviceApi;

    /**
     * Stays null when A/B updates are unsupported or binding fails, so callers of getUpdateEngine
     * must check for null.
     */
    private UpdateEngine updateEngine;
    /**
     * Partial wake lock held from the first running status report until payload application
     * completes; a new lock is created only when none is held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-looper handler given to UpdateEngine.bind as the handler for its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        // Watches the global metered-download setting and refreshes the download network type on
        // every change. It is registered before the hardware check, so it stays active even when
        // onCreate returns early.
        Uri uri = Settings.Global.getUriFor("handheld.ota.allow_metered_download");
        getContentResolver().registerContentObserver(uri, false, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Timber.tag("ContentObserver").i("%s was changed", uri.toString());
                DownloadUtils.updateNetworkType(UpdateApplication.this);
                super.onChange(selfChange);
            }
        });
        mainActivityActive = false;
        registerActivityLifecycleCallbacks(this);

        // Debug logging is planted only when the system property is set. The crash tree is always
        // planted, and the log provider tree only when the global logger setting contains the
        // substring system-update.
        if (SystemProperties.getBoolean("debug.dortarix.systemupdate", false))
            Timber.plant(new Timber.DebugTree());

        Timber.plant(new CrashReportingTree());

        String loggers = Settings.Global.getString(getContentResolver(), "handheld.logger");
        if (loggers != null && loggers.contains("system-update"))
            Timber.plant(new LogProviderReportingTree(this));

        // Turns on the unit serial and SKU device key options; device classes read them back, for
        // example useUnitSerial with their own key when choosing a serial.
        deviceApi = DeviceApi.get(this, new DeviceApi.Config()
                .useSkuDeviceKey(true)
                .useUnitSerial(true));

        // Without a DeviceApi the rest of setup is skipped after a toast naming manufacturer and
        // model: no notification channels, no EventBus registration and no UpdateEngine.
        if (deviceApi == null) {
            Toast.makeText(this,
                    "You are running this app on unsupported hardware\n(" +
                            Build.MANUFACTURER + "/" + Build.MODEL + ")", Toast.LENGTH_LONG).show();
            return;
        }

        // A .Fabric directory under the files dir is removed recursively on its own thread, so
        // onCreate does not wait for the delete.
        File versionFile = new File(getFilesDir(), ".Fabric");
        if (versionFile.exists() && versionFile.isDirectory()) {
            new Thread(() -> FileUtils.deleteRecursive(versionFile)).start();
        }

        // Tags crash reports with build flavor, device key and current OS version.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("flavor", BuildConfig.FLAVOR);
            FirebaseCrashlytics.getInstance().setCustomKey("device", deviceApi.getDeviceKey());
            FirebaseCrashlytics.getInstance().setCustomKey("os_version", deviceApi.getCurrentVersion());
        } catch (IllegalStateException e) {
            // Ignore not initialized.
        }

        createNotificationChannels(this);

        // The default bus must be installed with the generated index before anything calls
        // EventBus.getDefault, because installing after the default exists throws. Registering
        // this object right after makes its Subscribe methods live.
        EventBus.builder()
                .addIndex(new EventBusIndex())
                .installDefaultEventBus();
        EventBus.getDefault().register(this);


        // The engine is created only on A/B-capable systems, and a false return from bind discards
        // it.
        if (UpdateUtils.isAbUpdateSupported()) {
            updateEngine = new UpdateEngine();
            if (!updateEngine.bind(new UpdateEngineCallback() {
                @Override
                public void onStatusUpdate(int status, float percent) {
                    Timber.tag("UpdateEngine").d("Global::onStatusUpdate: status=%s, percent=%s", status, percent);
                    // Any running status makes sure a partial wake lock is held, which keeps the
                    // CPU running while the payload is applied. A lock that is already held is
                    // kept rather than stacked.
                    if (UpdateUtils.isAbUpdateStatusRunning(status)) {
                        if (wakeLock == null || !wakeLock.isHeld()) {
                            Timber.tag("UpdateEngine").d("Global::onStatusUpdate: acquire WakeLock");
                            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota:ab-update");
                            wakeLock.acquire();
                        }
                    }

                    // Status 4 = verifying, 5 = finalizing, 6 = updated, reboot needed
                    if (UpdateUtils.isAbUpdateStatusRunning(status) || status == 6) {
                        // Progress maps percent, taken as a fraction, onto 0 to 50 for the first
                        // phase. Statuses 4 and 5 shift it into 50 to 100, and 6 pins it at 100.
                        // For example, percent 0.4 gives 20, or 70 under status 4.
                        int progress = (int) (percent * 50);
                        // The bar is indeterminate only for a running status that reports exactly
                        // zero percent.
                        boolean indeterminate = percent == 0 && UpdateUtils.isAbUpdateStatusRunning(status);
                        if (status == 4) {
                            progress = 50 + progress; // Second half
                        } else if (status == 5) {
                            progress = 50 + progress; // Second half
                        } else if (status == 6) {
                            progress = 100;
                        }

                        // Status 6 swaps the progress notification for a reboot notification whose
                        // tap broadcasts to RebootNowReceiver. FLAG_UPDATE_CURRENT keeps a single
                        // pending intent for request code 0 with the latest extras.
                        if (status == 6) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancel(UpdateApplication.NOTIFICATION_ID_INSTALLING);

                            Intent intent = new Intent(getApplicationContext(), RebootNowReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), UpdateApplication.CHANNEL_UPDATING)
                                    .setSmallIcon(R.drawable.ic_notification_new_update)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(getString(R.string.notification_updates_ready_to_install_title))
                                    .setContentText(getString(R.string.notification_updates_ready_to_reboot_body))
                                    .setOngoing(true) //Make this notification ongoing so it can't be dismissed by the user
                                    .setAutoCancel(false)
                                    .setContentIntent(pendingIntent)
                                    .build();
                            notificationManager.notify(DownloadService.NOTIFICATION_ID_READY_TO_INSTALL, notification);

                            // The binary update is installed. Dismiss the dialog.
                            EventBus.getDefault().post(ProgressDialogEvent.dismiss());
                            // READY_TO_REBOOT reaches onUpdateStatusEvent, which stores it and
                            // records the public update status.
                            EventBus.getDefault().post(new UpdateStatusEvent(Status.READY_TO_REBOOT));

                        } else
                        {
                            Timber.tag(TAG).d("Set progress to %s (indeterminate=%s)", progress, indeterminate);
                            // onProgressDialogEvent turns this into the installing notification
                            // and an INSTALLING status.
                            EventBus.getDefault().post(new ProgressDialogEvent(progress, indeterminate, status));
                        }
                    }
                }

                @Override
                public void onPayloadApplicationComplete(int errorCode) {
                    // Runs for every error code, success included: progress is dismissed,
                    // listeners get the raw code, and the wake lock is released and cleared so the
                    // next running status acquires a fresh one.
                    Timber.tag("UpdateEngine").d("onPayloadApplicationComplete: errorCode=%s", errorCode);
                    // Dismiss dialog.
                    EventBus.getDefault().post(ProgressDialogEvent.dismiss());
                    EventBus.getDefault().post(new UpdateEngineCompleteEvent(errorCode));

                    if (wakeLock != null && wakeLock.isHeld()) {
                        Timber.tag("UpdateEngine").d("onPayloadApplicationComplete: release WakeLock");
                        wakeLock.release();
                        wakeLock = null;
                    }

                    // Error code 52 (updated but not active) is treated like success, so no error
                    // dialog is shown for it.
                    if (UpdateEngine.ErrorCodeConstants.isSuccess(errorCode))
                        return;

                    // Show error dialog with verbose error message.
                    final String errorCodeName = UpdateEngine.ErrorCodeConstants.CODE_TO_NAME_MAP.get(errorCode, "UNKNOWN") + " (" + errorCode + ")";
                    // Codes missing from the maps fall back to the name UNKNOWN and to no message
                    // resource, so an unmapped code yields just UNKNOWN (code). A mapped code adds
                    // its localized text after a blank line.
                    final int resourceId = UpdateEngine.ErrorCodeConstants.CODE_TO_MESSAGE_MAP.get(errorCode, -1);
                    String message = errorCodeName+(resourceId != -1 ? "\n\n"+getString(resourceId) : "");

                    // The error event goes to onErrorDialogEvent, which cancels the installing
                    // notification and shows the overlay dialog.
                    EventBus.getDefault().post(new ErrorDialogEvent("UpdateEngine failed with "+message));
                }
            }, handler)) {
                // A failed bind leaves updateEngine null, so A/B installs are unavailable through
                // getUpdateEngine.
                updateEngine = null;
                Timber.tag("UpdateEngine").e("bind failed!");
            }
        }

    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    /**
     * Runs off the main thread. Each status is written to the attribute file under the key Status
     * before any follow-up action, so the stored value always matches the latest event handled.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdateStatusEvent(UpdateStatusEvent event) {
        Status status = event.getStatus();

        // Store status.
        AttributeFile attributeFile = new AttributeFile(this);
        attributeFile.setAttribute("Status", status.name());

        // UNKNOWN triggers a fresh update check, whose result comes back through
        // onUpdateCheckEvent.
        if (status == Status.UNKNOWN) {
            UpdateCheckService.startUpdateCheck(this);

        } else if (status == Status.READY_TO_UPDATE) {
            Timber.tag(TAG).i("updateStatusReceiver.onReceive: Ready to install update");

            if (event.getUpdateFile() != null) {
                final File updateFile = event.getUpdateFile();

                Timber.tag(TAG).i("updateStatusReceiver.onReceive: Ready to install %s", updateFile);
                // Mode and window start are read when the event arrives, so a change to managed
                // settings applies to the next ready update; a window start of -1 means none is
                // configured.
                int mode = ManagedSettings.getMode(this);
                int windowStart = ManagedSettings.getInstallWindowStart(this);

                // Automatic update installs immediately. The windowed mode installs inside the
                // configured window, and needs its start. Automatic reboot only installs on boot.
                // Other modes, and the windowed mode without a start, schedule nothing.
                if (mode == ManagedSettings.MODE_AUTOMATIC_UPDATE) {
                    ScheduledInstallReceiver.scheduleNow(this, updateFile);
                } else if (mode == ManagedSettings.MODE_AUTOMATIC_WINDOWED && windowStart != -1) {
                    // Outside the window, the update is queued both for the next boot (on N and
                    // later) and for windowStart through ScheduledInstallReceiver.
                    if (ManagedSettings.insideInstallWindow(UpdateApplication.this)) {
                        // Start installing now.
                        ScheduledInstallReceiver.scheduleNow(UpdateApplication.this, updateFile);
                    } else {
                        // Schedule a install update on boot.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                            UpdateUtils.scheduleUpdateOnBoot(UpdateApplication.this, updateFile, false);

                        // Schedule it for when we're inside the install window.
                        ScheduledInstallReceiver.scheduleAt(this, windowStart, updateFile);
                    }
                } else if (mode == ManagedSettings.MODE_AUTOMATIC_REBOOT) {
                    // Boot scheduling needs API 24 (N); on older releases this mode schedules
                    // nothing.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                        UpdateUtils.scheduleUpdateOnBoot(this, updateFile, false);
                }
            } else {
                Timber.tag(TAG).e("updateStatusReceiver.onReceive: no file provided!");
            }
        }
        else if (status == Status.READY_TO_REBOOT)
        {
            // Store that we've upgraded.
            UpdateUtils.setPublicUpdateStatus(this, "AbUpdate");
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdateCheckEvent(UpdateCheckEvent event) {
        // A successful check with update info starts a download only in the four automatic modes.
        // Success without info posts LATEST, and a failed check posts NOT_CHECKED; both posts come
        // back to onUpdateStatusEvent to be stored.
        if (event.isSuccessful()) {
            if (event.getUpdateInfo() != null) {
                int mode = ManagedSettings.getMode(this);
                // Postpone and any other mode skip the automatic download.
                if (mode == ManagedSettings.MODE_AUTOMATIC_UPDATE || mode == ManagedSettings.MODE_AUTOMATIC_DOWNLOAD
                        || mode == ManagedSettings.MODE_AUTOMATIC_WINDOWED || mode == ManagedSettings.MODE_AUTOMATIC_REBOOT) {
                    DownloadService.startDownload(this, event.getUpdateInfo());
                }
            } else {
                EventBus.getDefault().post(new UpdateStatusEvent(Status.LATEST));
                Timber.tag(TAG).i("updateCheckReceiver: no update found");
            }
        } else {
            // Update check failed!
            EventBus.getDefault().post(new UpdateStatusEvent(Status.NOT_CHECKED));
            Timber.tag(TAG).i("updateCheckReceiver: update check failed");
        }
    }

    /**
     * Runs on the main thread. A dismiss event only cancels the installing notification; any other
     * event re-posts its progress as an INSTALLING status and refreshes the same notification id,
     * so repeated updates replace one notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressDialogEvent(ProgressDialogEvent event) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (event.isDismiss())
        {
            notificationManager.cancel(UpdateApplication.NOTIFICATION_ID_INSTALLING);
        }
        else
        {
            // Update the status.
            EventBus.getDefault().post(new UpdateStatusEvent(Status.INSTALLING, event.isIndeterminate(), event.getProgress(), event.getStatus()));

            Intent i = new Intent(this, MainActivity.class);
            // FLAG_ONE_SHOT makes the pending intent usable once, so a tap opens MainActivity a
            // single time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, UpdateApplication.CHANNEL_UPDATING)
                    .setSmallIcon(R.drawable.ic_notification_new_update)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("Installing OS update...")
                    .setContentIntent(pendingIntent)
                    .setProgress(100, event.getProgress(), event.isIndeterminate())
                    .setSilent(true)
                    .setOngoing(true)
                    .build();
            notificationManager.notify(UpdateApplication.NOTIFICATION_ID_INSTALLING, notification);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorDialogEvent(ErrorDialogEvent event)
    {
        // Cancels any installing notification first. At most one dialog is then shown, and later
        // errors are dropped until the OK button clears errorDialog through the callback.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(UpdateApplication.NOTIFICATION_ID_INSTALLING);

        if (errorDialog == null) {
            // Show error dialog.
            errorDialog = createErrorDialog(getApplicationContext(),
                    event.getMessage(),
                    (dialog, which) -> errorDialog = null);
            errorDialog.show();
        }
    }

    /**
     * Public and static so it can run with any context. Creating a channel whose id already exists
     * does not add a duplicate.
     */
    public static void createNotificationChannels(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel(context, UpdateApplication.CHANNEL_NEW_UPDATE, context.getString(R.string.notification_channel_new_update_name), context.getString(R.string.notification_channel_new_update_description));
            createNotificationChannel(context, UpdateApplication.CHANNEL_UPDATING, context.getString(R.string.notification_channel_updating_name), context.getString(R.string.notification_channel_updating_description));
        }
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId, String name, String description) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // A null NotificationManager skips channel creation without error.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

//region ActivityLifecycleCallbacks implementation

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The flag is true while MainActivity is between start and stop, that is while it is
        // visible; other activities leave it untouched.
        if (activity instanceof MainActivity) {
            mainActivityActive = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof MainActivity) {
            mainActivityActive = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

//endregion

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    public DeviceApi getDeviceApi() {
        return deviceApi;
    }

    public UpdateEngine getUpdateEngine() {
        return updateEngine;
    }

    /**
     * Forwards only warnings and errors that carry a throwable to Crashlytics, wrapping message
     * and cause in a new Exception. Verbose, debug, info, assert and throwable-less entries are
     * dropped; for example, Timber.e(e, msg) is recorded but Timber.e(msg) is not.
     */
    private static class CrashReportingTree extends Timber.Tree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG || t == null)
                return;

            if (priority == Log.ERROR) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(message, t));
            } else if (priority == Log.WARN) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(message, t));
            }
        }
    }

    /**
     * The dialog is built on the application context, so its window type is set to an overlay (or
     * system alert before O) to let it show without an activity window. The window then fills the
     * screen.
     */
    private static MaterialDialog createErrorDialog(Context context, String message, MaterialDialog.SingleButtonCallback onClickCallback) {
        MaterialDialog dialog = new MaterialDialog.Builder(context.getApplicationContext())
                .title(R.string.install_intent_dialog_error_title)
                .content(message)
                .positiveText(android.R.string.ok)
                .widgetColor(ContextCompat.getColor(context, R.color.colorAccent))
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(onClickCallback)
                .build();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
