/*
 * Schedules a single wake-up alarm that later passes a stored update file to
 * UpdateUtils.triggerUpdate. scheduleAt and scheduleNow each cancel the current alarm, build the
 * broadcast PendingIntent carrying the file path, and set an RTC_WAKEUP alarm. cancel rebuilds the
 * same PendingIntent identity without a file. When the alarm fires, onReceive reads the path back
 * and starts the install only if that file still exists.
 */
package com.dortarix.systemupdate.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortarix.systemupdate.helpers.UpdateUtils;

import java.io.File;
import java.util.Calendar;

import timber.log.Timber;

public class ScheduledInstallReceiver extends BroadcastReceiver {
    /**
     * minuteOfDay counts minutes from local midnight, e.g. 135 means 02:15.
     */
    public static void scheduleAt(Context context, int minuteOfDay, @NonNull File file) {
        cancel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getPendingIntent(context, file);

        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(System.currentTimeMillis());
        int currentMinuteOfDay = trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE);

        // The trigger is rebuilt from today's midnight. At 14:30 (870) with minuteOfDay 120, 120 <
        // 870, so the alarm is set for 02:00 tomorrow; an equal minute stays today.
        trigger.set(Calendar.HOUR_OF_DAY, 0);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.SECOND, 0);
        trigger.add(Calendar.MINUTE, minuteOfDay);
        // Time already passed today, schedule for tomorrow
        if (minuteOfDay < currentMinuteOfDay) {
            trigger.add(Calendar.DATE, 1);
        }

        Timber.tag("ScheduledInstall").i("schedule at %s", DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", trigger));
        // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is in Doze; older
        // versions use setExact.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), intent);
        }
    }

    public static void scheduleNow(Context context, File file) {
        cancel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getPendingIntent(context, file);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(System.currentTimeMillis());
        // The one-second offset places the alarm just after the current time, so it fires almost
        // at once.
        trigger.add(Calendar.SECOND, 1);
        Timber.tag("ScheduledInstall").i("schedule now at %s", DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", trigger));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), intent);
        }
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this file-less PendingIntent matches the one created
        // with a file and cancels it.
        alarmManager.cancel(getPendingIntent(context, null));
    }

    private static PendingIntent getPendingIntent(Context context, @Nullable File file) {
        Intent intent = new Intent(context, ScheduledInstallReceiver.class);
        if (file != null) {
            intent.putExtra("file", file.getPath());
        }
        // Request code 0 and the fixed component give every call the same PendingIntent;
        // FLAG_UPDATE_CURRENT swaps in the new file path, so at most one scheduled install exists.
        return PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra, or a file removed since scheduling, ends the broadcast with only a log
        // entry and no install.
        String fileName = intent.getStringExtra("file");
        if (fileName == null) {
            Timber.tag("ScheduledInstall").e("Invalid intent extra for file");
            return;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            Timber.tag("ScheduledInstall").e("File \"" + file + "\" doesn't exist!");
            return;
        }
        Timber.tag("ScheduledInstall").i("Install now: %s", file);
        UpdateUtils.triggerUpdate(context, file, false, null);
    }
}
