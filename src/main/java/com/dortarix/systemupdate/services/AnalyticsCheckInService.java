package com.dortarix.systemupdate.services;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.systemupdate.BuildConfig;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.models.ExtendedUsageStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import timber.log.Timber;

/**
 * Posts the device's identity, versions and the last day's app usage to the update server.
 */
public class AnalyticsCheckInService extends JobIntentService {
    private static final String TAG = AnalyticsCheckInService.class.getSimpleName();

    static final int JOB_ID = 1003;
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    public static void startCheckIn(Context context) {
        enqueueWork(context, AnalyticsCheckInService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!BuildConfig.SEND_STATS) {
            return;
        }
        DeviceApi deviceApi = ((UpdateApplication) getApplicationContext()).getDeviceApi();
        if (deviceApi == null) {
            return;
        }

        String url = Settings.Global.getString(getContentResolver(), "handheld.ota.url");
        if (TextUtils.isEmpty(url)) {
            url = BuildConfig.BASE_URL;
        }
        url += "/checkin";

        try {
            JSONObject body = new JSONObject()
                    .put("device", deviceApi.getDeviceKey())
                    .put("serial", deviceApi.getSerial())
                    .put("os_version", deviceApi.getCurrentVersion())
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("stats", getUsageStats());

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            Timber.tag(TAG).i("onHandleWork: check-in to %s answered %s", url, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException | JSONException e) {
            Timber.tag(TAG).w(e, "onHandleWork: check-in to %s failed", url);
        }
    }

    private JSONArray getUsageStats() throws JSONException {
        JSONArray array = new JSONArray();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long end = System.currentTimeMillis();
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, end - ONE_DAY, end);
        if (usageStats == null) {
            return array;
        }
        for (UsageStats stats : usageStats) {
            ExtendedUsageStats extended = new ExtendedUsageStats(stats);
            array.put(new JSONObject()
                    .put("package_name", extended.getPackageName())
                    .put("first_time_stamp", extended.getFirstTimeStamp())
                    .put("last_time_stamp", extended.getLastTimeStamp())
                    .put("last_time_used", extended.getLastTimeUsed())
                    .put("last_time_visible", extended.getLastTimeVisible())
                    .put("total_time_in_foreground", extended.getTotalTimeInForeground())
                    .put("total_time_visible", extended.getTotalTimeVisible())
                    .put("launch_count", extended.getLaunchCount()));
        }
        return array;
    }
}
