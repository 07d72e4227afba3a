package com.dortarix.systemupdate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IInterface;
import android.os.IRecoverySystem;
import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.dortarix.systemupdate.services.AnalyticsCheckInService;
import com.dortarix.systemupdate.services.DownloadService;
import com.dortarix.systemupdate.services.UpdateCheckService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part that Robolectric does not play: it runs the queued JobIntentService work, due
 * alarms and started activities, stands in for the recovery and update-engine services, and
 * shows what a person would see. Used by AppHost and by the tests.
 */
public final class Host {
    private static final String UPDATE_ENGINE_SERVICE = "android.os.UpdateEngineService";
    private static final long QUIET_MILLIS = 3000;

    /** Commands the platform's RecoverySystem wrote to the recovery service. */
    public static final List<String> recoveryCommands = new CopyOnWriteArrayList<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    static volatile boolean rebooted;

    private Host() {}

    /** Registers the recovery and update-engine stand-ins, before the application is created. */
    public static void installDevice() {
        rebooted = false;
        recoveryCommands.clear();
        activities.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof HostPowerManager.Rebooted)) {
                e.printStackTrace();
            }
        });
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class,
                service(IRecoverySystem.class, (name, args) -> {
                    if (name.equals("setupBcb")) {
                        recoveryCommands.add((String) args[0]);
                    }
                    return null;
                }));
        IUpdateEngineCallback[] bound = new IUpdateEngineCallback[1];
        ShadowServiceManager.addBinderService(UPDATE_ENGINE_SERVICE, IUpdateEngine.class,
                service(IUpdateEngine.class, (name, args) -> {
                    if (name.equals("bind")) {
                        bound[0] = (IUpdateEngineCallback) args[0];
                    } else if (name.equals("applyPayload")) {
                        IUpdateEngineCallback callback = bound[0];
                        new Thread(() -> applyPayload(callback, (String) args[0], (long) args[1], (long) args[2])).start();
                    } else if (name.equals("cleanupSuccessfulUpdate")) {
                        ((IUpdateEngineCallback) args[0]).onPayloadApplicationComplete(0);
                    }
                    return null;
                }));
    }

    /** Removes the stand-ins again: Robolectric keeps added binder services between tests. */
    public static void removeDevice() {
        Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.remove(Context.RECOVERY_SERVICE);
        services.remove(UPDATE_ENGINE_SERVICE);
    }

    /**
     * The update engine: the payload must lie at offset with size bytes in the file and start with
     * the payload magic; then statuses 3 (downloading), 4 (verifying), 5 (finalizing) with rising
     * progress, 6 (reboot needed) and completion 0.
     */
    private static void applyPayload(IUpdateEngineCallback callback, String url, long offset, long size) {
        try {
            int errorCode = 0;
            File file = new File(url.replaceFirst("^file://", ""));
            byte[] magic = new byte[4];
            if (!file.isFile()) {
                errorCode = 9; // DOWNLOAD_TRANSFER_ERROR
            } else if (file.length() < offset + size || size < magic.length) {
                errorCode = 11; // PAYLOAD_SIZE_MISMATCH_ERROR
            } else {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset);
                    in.readFully(magic);
                }
                if (!"CrAU".equals(new String(magic, StandardCharsets.US_ASCII))) {
                    errorCode = 6; // PAYLOAD_MISMATCHED_TYPE_ERROR
                }
            }
            if (errorCode == 0) {
                for (int status = 3; status <= 5; status++) {
                    for (int step = 0; step <= 4; step++) {
                        callback.onStatusUpdate(status, step / 4f);
                        Thread.sleep(50);
                    }
                }
                callback.onStatusUpdate(6, 1f);
            }
            callback.onPayloadApplicationComplete(errorCode);
        } catch (IOException | RemoteException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    interface Calls {
        Object call(String name, Object[] args) throws Exception;
    }

    private static <T extends IInterface> T service(Class<T> type, Calls calls) {
        Binder binder = new Binder();
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            Object result = calls.call(method.getName(), args);
            if (result == null && method.getReturnType() == boolean.class) {
                return Boolean.TRUE;
            }
            return result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? ReflectionHelpers.defaultValueForType(method.getReturnType().getName()) : result;
        });
        return type.cast(proxy);
    }

    public static boolean isRebooted() {
        return rebooted;
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(controller);
        controller.setup();
        return controller.get();
    }

    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs what the device would run until nothing is left to do, a reboot, or the time is up. */
    public static void loop(double seconds) {
        long now = System.currentTimeMillis();
        long deadline = now + (long) (seconds * 1000);
        long quietSince = now;
        long last = now;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (!rebooted && now < deadline && now - quietSince < QUIET_MILLIS) {
            boolean busy;
            try {
                // The app's clock follows the host's, so delayed work becomes due as on a device.
                mainLooper.idleFor(Duration.ofMillis(Math.max(1, now - last)));
                busy = runJobs() | fireDueAlarms() | startActivities();
            } catch (HostPowerManager.Rebooted e) {
                break;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            last = now;
            try {
                Thread.sleep(busy ? 0 : 20);
            } catch (InterruptedException e) {
                break;
            }
            now = System.currentTimeMillis();
            // Work the main looper holds for later (a delayed post) is left to do as well.
            if (busy || !mainLooper.isIdle() || !mainLooper.getNextScheduledTaskTime().isZero()) {
                quietSince = now;
            }
        }
    }

    private static boolean runJobs() throws Exception {
        return runJob(DownloadService.class, 1001) | runJob(UpdateCheckService.class, 1002)
                | runJob(AnalyticsCheckInService.class, 1003);
    }

    private static boolean runJob(Class<? extends JobIntentService> service, int jobId) throws Exception {
        List<android.app.job.JobWorkItem> work = RecordingJobScheduler.takeWork(jobId);
        if (work.isEmpty()) {
            return false;
        }
        JobIntentServiceRunner.run(service, jobId, work);
        return true;
    }

    private static boolean fireDueAlarms() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    @SuppressWarnings("unchecked")
    private static boolean startActivities() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return false;
        }
        Activity top = top();
        if (top != null && top.getClass().getName().equals(intent.getComponent().getClassName())) {
            activities.get(activities.size() - 1).newIntent(intent);
        } else {
            start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        }
        return true;
    }

    /** What a person would see: the top screen's texts, a showing dialog, notifications, reboots. */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top != null) {
            out.append("screen ").append(top.getClass().getSimpleName()).append(":\n");
            describe(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : shadowOf(notificationManager).getActiveNotifications()) {
            out.append("notification ").append(notification.getId()).append(": ")
                    .append(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (String command : recoveryCommands) {
            out.append("recovery command: ").append(command.replace('\n', ' ')).append('\n');
        }
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        for (String reason : shadowOf(powerManager).getRebootReasons()) {
            out.append("reboot: reason ").append(reason).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(id).append(((TextView) view).getText().toString().replace("\n", " / "));
            if (view.isClickable()) {
                out.append(view.isEnabled() ? " [enabled]" : " [disabled]");
            }
            out.append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.append("  ").append(id).append(bar.isIndeterminate() ? "progress (indeterminate)" : "progress " + bar.getProgress()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves the showing dialog, or else the top screen, as a PNG picture. */
    public static void screenshot(File file) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        if (view == null || view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
