package com.dortarix.systemupdate.helpers;

import android.content.Context;

import com.dortarix.systemupdate.R;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The process-wide Fetch instance and texts shown for a running download.
 */
public class DownloadUtils {

    private static final String TAG = "DownloadUtils";

    private static Fetch fetch;

    private DownloadUtils() {
    }

    /**
     * Returns the single Fetch instance of the process, creating it on first use. Only one
     * download runs at a time.
     */
    public static synchronized Fetch getFetchInstance(Context context) {
        if (fetch == null) {
            FetchConfiguration configuration = new FetchConfiguration.Builder(context.getApplicationContext())
                    .setDownloadConcurrentLimit(1)
                    .build();
            fetch = Fetch.Impl.getInstance(configuration);
        }
        return fetch;
    }

    /**
     * Allows all networks when metered downloads are allowed, otherwise Wi-Fi only.
     */
    public static void updateNetworkType(Context context) {
        boolean allowMetered = ManagedSettings.allowMeteredDownload(context);
        Timber.tag(TAG).d("updateNetworkType: allowMeteredDownload=%s", allowMetered);
        getFetchInstance(context).setGlobalNetworkType(allowMetered ? NetworkType.ALL : NetworkType.WIFI_ONLY);
    }

    /**
     * Formats a byte count with 1024 based units, e.g. "512 B", "1.5 KB" or "20.0 MB".
     */
    public static String readableBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * A negative speed means Fetch does not know it yet.
     */
    public static String getDownloadSpeedString(Context context, long bytesPerSecond) {
        if (bytesPerSecond < 0) {
            return context.getString(R.string.download_speed_unknown);
        }
        return context.getString(R.string.download_speed, readableBytes(bytesPerSecond));
    }

    /**
     * Returns "" for a negative (unknown) time.
     */
    public static String getETAString(Context context, long etaMillis) {
        if (etaMillis < 0) {
            return "";
        }
        long seconds = TimeUnit.MILLISECONDS.toSeconds(etaMillis);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return context.getString(R.string.eta_hours, hours, minutes);
        } else if (minutes > 0) {
            return context.getString(R.string.eta_minutes, minutes, secs);
        } else {
            return context.getString(R.string.eta_seconds, secs);
        }
    }
}
