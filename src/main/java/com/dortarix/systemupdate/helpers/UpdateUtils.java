/*
 * Installs a downloaded system update file through one of two paths. When the device reports A/B
 * support, the file is handed to the application's UpdateEngine. Otherwise it goes through
 * RecoverySystem, either straight away or prepared through reflection and left for the next
 * reboot. Both entry points first cancel the app's pending update notifications and save the
 * running OS version in shared preferences. Failures are reported through an UpdateCallback, an
 * AlertDialog, a Toast or EventBus events, depending on the caller's flags.
 */
package com.dortarix.systemupdate.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.events.ErrorDialogEvent;
import com.dortarix.systemupdate.events.ProgressDialogEvent;
import com.dortarix.systemupdate.helpers.ab_update.PayloadSpec;
import com.dortarix.systemupdate.helpers.ab_update.UpdateEngine;
import com.dortarix.systemupdate.receivers.BootReceiver;
import com.dortarix.systemupdate.services.DownloadService;
import com.dortarix.systemupdate.services.UpdateCheckService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class UpdateUtils {

    private static final String TAG = "UpdateUtils";

    /**
     * Throws IOException only from the recovery branch. A/B failures go to the callback and return
     * normally, so a caller's catch block never sees them.
     */
    private static void installPackage(Context context, File packageFile, UpdateCallback callback)
            throws IOException {
        // Runs before anything is installed, so the saved value is the version currently running.
        setCurrentVersion(context);
        UpdateCache.getInstance(context).delete();

        if (isAbUpdateSupported()) {
            Timber.tag("UpdateEngine").i("starting A/B update");

            // A null engine is reported through the callback and the method returns. It does not
            // fall back to recovery.
            UpdateEngine updateEngine = ((UpdateApplication) context.getApplicationContext()).getUpdateEngine();
            if (updateEngine == null) {
                Timber.tag("UpdateEngine").e("UpdateEngine was NULL but A/B update are enabled");
                if (callback != null) {
                    callback.onError("UpdateEngine failed to load", null);
                }
                return;
            }

            try {
                // PayloadSpec derives the URL, offset, size and properties from the file. The
                // properties are copied into a String array because applyPayload takes an array.
                // Any exception here, including one from reading the file, goes to the callback
                // instead of propagating.
                PayloadSpec payload = PayloadSpec.forNonStreaming(packageFile);
                updateEngine.applyPayload(payload.getUrl(), payload.getOffset(), payload.getSize(),
                        new ArrayList<>(payload.getProperties()).toArray(new String[0]));
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError("UpdateEngine failed to start update", e);
                }
            }
        } else {
            // On success the platform reboots into recovery to apply the package. An IOException
            // propagates to triggerUpdate.
            RecoverySystem.installPackage(context, packageFile);
        }
    }

    /**
     * Whether the device reports support for A/B (seamless) updates.
     */
    public static boolean isAbUpdateSupported() {
        // An unset property reads as false, so devices that don't declare the property use the
        // recovery path.
        return SystemProperties.getBoolean("ro.build.ab_update", false);
    }

    public static boolean canAbUpdateInPlace() {
        // Exact, case-sensitive match on the one model string. Every other model returns false.
        return "ALGIZ_RT10".equals(Build.MODEL);
    }

    /**
     * Install the update file right away, through the A/B update engine or by rebooting into recovery
     */
    public static void triggerUpdate(
            Context context,
            File updateFile,
            boolean rebootImmediately,
            UpdateCallback callback) {

        // Clears the "new update", "ready to install" and "installed" notifications so none of
        // them remains while an install starts.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(UpdateCheckService.NOTIFICATION_ID_NEW_UPDATE);
            notificationManager.cancel(DownloadService.NOTIFICATION_ID_READY_TO_INSTALL);
            notificationManager.cancel(BootReceiver.NOTIFICATION_ID_INSTALLED);
        }

        // Catches IOException from the recovery branch and any NullPointerException. The shown
        // error text comes from string resources, not from the exception.
        try {
            installPackage(context, updateFile, callback);
        } catch (IOException | NullPointerException e) {
            Timber.tag(TAG).e(e, "Failed to run triggerUpdate for %s with %s",
                    updateFile.getPath(), e.getMessage());

            String errorMessage = context.getString(
                    R.string.install_error_message,
                    context.getString(R.string.dialog_update_error_message_recovery));
            e.printStackTrace();

            // With rebootImmediately a dialog is shown. Otherwise the callback is used, and with a
            // null callback the error is only logged.
            if (rebootImmediately) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.install_error_title))
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (callback != null) {
                callback.onError(errorMessage, e);
            }
        }
    }

    /**
     * Wait until the user triggers a reboot to recovery
     */
    public static void scheduleUpdateOnBoot(Context context, File updateFile, boolean rebootImmediately) {
        // Same notification cleanup as triggerUpdate, so switching between the two entry points
        // leaves no stale prompt.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(UpdateCheckService.NOTIFICATION_ID_NEW_UPDATE);
            notificationManager.cancel(DownloadService.NOTIFICATION_ID_READY_TO_INSTALL);
            notificationManager.cancel(BootReceiver.NOTIFICATION_ID_INSTALLED);
        }

        // Built up front but posted only on the recovery path. Ongoing with auto-cancel off, so it
        // stays until code cancels it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, UpdateApplication.CHANNEL_UPDATING)
                .setSmallIcon(R.drawable.ic_notification_new_update)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notification_updates_ready_to_install_title))
                .setContentText(context.getString(R.string.notification_updates_ready_to_reboot_body))
                .setOngoing(true)
                .setAutoCancel(false);

        try {
            // Passes rebootImmediately as false, so A/B errors reach this lambda. It dismisses any
            // progress dialog and posts an ErrorDialogEvent with the message and stack trace. The
            // exception is null when the engine failed to load, leaving the trace empty.
            if (isAbUpdateSupported()) {
                triggerUpdate(context, updateFile, false, (message, e) -> {
                    EventBus.getDefault().post(ProgressDialogEvent.dismiss());  // Something went wrong just bail!
                    StringWriter stringWriter = new StringWriter();
                    if (e != null) {
                        e.printStackTrace(new PrintWriter(stringWriter));
                    }
                    EventBus.getDefault().post(new ErrorDialogEvent(message + "\n\n\n" + stringWriter.toString()));
                });
            } else {
                // The package is processed, then scheduled through the two-argument overload, then
                // published as pending. An IOException from any step skips the notification and
                // setCurrentVersion.
                processPackage(context, updateFile, null);
                scheduleUpdateOnBoot(context, updateFile);
                setPublicUpdateStatus(context, updateFile.getName());

                Timber.tag(TAG).i("scheduleUpdateOnBoot: installing update during next reboot from %s", updateFile);

                if (notificationManager != null) {
                    notificationManager.notify(DownloadService.NOTIFICATION_ID_READY_TO_INSTALL, notificationBuilder.build());
                }
            }
            // On the A/B path installPackage has already called this, so the preference is written
            // twice.
            setCurrentVersion(context);
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Failed to run scheduleUpdateOnBoot for %s with %s",
                    updateFile.getPath(), e.getMessage());

            String errorMessage = context.getString(
                    R.string.install_error_message,
                    context.getString(R.string.dialog_update_error_message_recovery));
            e.printStackTrace();

            // Same choice as triggerUpdate, but the non-dialog error becomes a short Toast rather
            // than a callback.
            if (rebootImmediately) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.install_error_title))
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls the hidden RecoverySystem.processPackage through reflection.
     */
    private static void processPackage(final Context context, File packageFile,
                                       RecoverySystem.ProgressListener progressListener)
            throws IOException {
        // getMethod only finds public methods. The call passes a null receiver because the target
        // is static. Reflection failures and exceptions thrown by the target, which arrive wrapped
        // in InvocationTargetException, are all rethrown as IOException, so callers handle one
        // type.
        try {
            Method method = RecoverySystem.class
                    .getMethod("processPackage", Context.class, File.class, RecoverySystem.ProgressListener.class);
            method.setAccessible(true);
            method.invoke(null, context, packageFile, progressListener);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IOException(e);
        }
    }

    /**
     * Calls the hidden RecoverySystem.scheduleUpdateOnBoot through reflection.
     */
    private static void scheduleUpdateOnBoot(Context context, File file) throws IOException {
        // Same reflection pattern as processPackage. A missing method or an exception thrown
        // inside the target surfaces as IOException.
        try {
            Method method = RecoverySystem.class.getMethod("scheduleUpdateOnBoot", Context.class, File.class);
            method.setAccessible(true);
            method.invoke(null, context, file);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IOException(e);
        }
    }

    /**
     * Store the currently installed version as the previous version before updating
     */
    private static void setCurrentVersion(Context context) {
        // Throws ClassCastException if the application object is not UpdateApplication.
        DeviceApi deviceApi = ((UpdateApplication) context.getApplicationContext()).getDeviceApi();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so "prev_os_version" is on disk before the install
        // continues.
        pref.edit().putString("prev_os_version", deviceApi.getCurrentVersion()).commit();
    }

    /**
     * Public variable to display when updates have been setup and are waiting
     */
    public static void setPublicUpdateStatus(Context context, String updateFilename) {
        // Writing Settings.Global requires the WRITE_SECURE_SETTINGS permission. Passing null
        // marks nothing as pending, and the attribute file then records RebootRequired as "False".
        Settings.Global.putString(
                context.getContentResolver(), "handheld.ota.ready_to_install_reboot", updateFilename);

        AttributeFile updateAttributeFile = new AttributeFile(context);
        updateAttributeFile.setAttribute("RebootRequired", (updateFilename == null) ? "False" : "True");
    }

    /**
     * The exception argument may be null, as in the UpdateEngine-missing case.
     */
    public interface UpdateCallback {
        void onError(String message, Exception e);
    }

    /**
     * True only for status values 3, 4 and 5. Every other integer returns false.
     */
    public static boolean isAbUpdateStatusRunning(int status) {
        return status == 3
                || status == 4
                || status == 5;
    }
}
