package com.dortarix.systemupdate.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.activities.MainActivity;
import com.dortarix.systemupdate.events.UpdateCheckEvent;
import com.dortarix.systemupdate.helpers.ManagedSettings;
import com.dortarix.systemupdate.helpers.UpdateCache;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.dortarix.systemupdate.receivers.StartDownloadReceiver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

/**
 * Checks the update server's catalog for an update of this device and channel, and posts the
 * result as an UpdateCheckEvent.
 */
public class UpdateCheckService extends JobIntentService {
    private static final String TAG = UpdateCheckService.class.getSimpleName();

    static final int JOB_ID = 1002;
    public static final int NOTIFICATION_ID_NEW_UPDATE = 8001;

    public static void startUpdateCheck(Context context) {
        enqueueWork(context, UpdateCheckService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        UpdateApplication app = (UpdateApplication) getApplicationContext();
        try {
            UpdateInfo updateInfo = fetchUpdateInfo(this);
            if (updateInfo != null && (updateInfo.getName().equals(app.getDeviceApi().getCurrentVersion())
                    || ManagedSettings.isVersionLocked(this, updateInfo))) {
                updateInfo = null;
            }
            Timber.tag(TAG).i("onHandleWork: update %s", updateInfo == null ? "none" : updateInfo.getName());

            if (updateInfo != null) {
                UpdateCache.getInstance(this).put(updateInfo);
                if (!app.isMainActivityActive()) {
                    showNewUpdateNotification(updateInfo);
                }
            }
            EventBus.getDefault().post(new UpdateCheckEvent(true, updateInfo, null));
        } catch (IOException | JSONException | NumberFormatException e) {
            Timber.tag(TAG).w(e, "onHandleWork: update check failed");
            EventBus.getDefault().post(new UpdateCheckEvent(false, null, e));
        }
    }

    /**
     * Reads the catalog and returns the entry for this device and channel, or null when it has
     * none.
     */
    public static UpdateInfo fetchUpdateInfo(Context context) throws IOException, JSONException {
        DeviceApi deviceApi = ((UpdateApplication) context.getApplicationContext()).getDeviceApi();
        String url = ManagedSettings.getServerUrl(context);
        Timber.tag(TAG).d("fetchUpdateInfo: %s for %s", url, deviceApi.getDeviceKey());

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            JSONObject catalog = new JSONObject(readString(connection.getInputStream()));
            JSONObject device = catalog.optJSONObject(deviceApi.getDeviceKey());
            JSONObject entry = device == null ? null : device.optJSONObject(ManagedSettings.getChannel(context));
            if (entry == null) {
                return null;
            }

            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, entry.getString(key));
            }
            return UpdateInfo.fromMap(map);
        } finally {
            connection.disconnect();
        }
    }

    private static String readString(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void showNewUpdateNotification(UpdateInfo updateInfo) {
        Intent downloadIntent = new Intent(this, StartDownloadReceiver.class);
        downloadIntent.putExtra("update_info", updateInfo);
        PendingIntent downloadPendingIntent = PendingIntent.getBroadcast(this, 0, downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UpdateApplication.CHANNEL_NEW_UPDATE)
                .setSmallIcon(R.drawable.ic_notification_new_update)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.notification_new_update_title))
                .setContentText(getString(R.string.notification_new_update_body, updateInfo.getName()))
                .setContentIntent(contentIntent)
                .addAction(0, getString(R.string.notification_new_update_action), downloadPendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID_NEW_UPDATE, builder.build());
        }
    }
}
