/*
 * Resolves the updater's settings by checking several sources in a fixed order and keeping the
 * first that yields a value: the device policy's system update policy, the app's managed
 * restrictions from UserManager, keys in Settings.Global, and finally the user's default shared
 * preferences. Mode, window bounds and the metered flag use MODE_UNDEFINED or -1 as the "nothing
 * found yet" marker, so each later source is read only while that marker remains. Most lookups
 * catch errors from a source and move on as if it were unset. Window bounds are minutes since
 * midnight, which insideInstallWindow compares with the local clock.
 */
package com.dortarix.systemupdate.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.models.UpdateInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.util.Calendar;

public class ManagedSettings {

    /**
     * Modes returned by getMode; MODE_UNDEFINED marks that no source has set a mode yet and is
     * never returned by getMode, which maps it to MODE_MANUAL.
     */
    public static final int MODE_UNDEFINED = -2;
    public static final int MODE_MANUAL = -1;
    public static final int MODE_AUTOMATIC_DOWNLOAD = 0;
    public static final int MODE_AUTOMATIC_UPDATE = 1;
    public static final int MODE_AUTOMATIC_WINDOWED = 2;
    public static final int MODE_POSTPONE = 3;
    public static final int MODE_AUTOMATIC_REBOOT = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateMode {
    }

    /**
     * Returns the managed mode, or MODE_UNDEFINED when no managed source sets one; getMode adds
     * the user preference on top. The policy type from DevicePolicyManager is taken as the mode
     * number directly, so MODE_AUTOMATIC_UPDATE, MODE_AUTOMATIC_WINDOWED and MODE_POSTPONE share
     * their values with SystemUpdatePolicy's automatic, windowed and postpone types.
     */
    public static int getManagedMode(Context context) {
        int mode = MODE_UNDEFINED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicyManager != null && devicePolicyManager.getSystemUpdatePolicy() != null) {
                    mode = devicePolicyManager.getSystemUpdatePolicy().getPolicyType();
                }
            } catch (Exception ex) {
            }
        }

        if (mode == MODE_UNDEFINED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                UserManager userManager = context.getSystemService(UserManager.class);
                if (userManager != null) {
                    Bundle bundle = userManager.getApplicationRestrictions(context.getPackageName());
                    if (bundle.containsKey("update_mode")) {
                        // A restriction value that is not a number throws here, is caught below,
                        // and leaves the mode undefined so Settings.Global is tried next.
                        mode = Integer.parseInt(bundle.getString("update_mode", String.valueOf(MODE_UNDEFINED)));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (mode == MODE_UNDEFINED) {
            mode = Settings.Global.getInt(context.getContentResolver(), "handheld.ota.mode", MODE_UNDEFINED);
        }

        // If mode is "REBOOT" on android versions < 7.0, use the "ota.mode_fallback" setting instead
        if (mode == MODE_AUTOMATIC_REBOOT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The fallback key may be absent too, in which case MODE_UNDEFINED comes back and
            // getMode falls through to the user preference.
            return Settings.Global.getInt(context.getContentResolver(), "handheld.ota.mode_fallback", MODE_UNDEFINED);
        }

        return mode;
    }

    public static @UpdateMode
    int getMode(Context context) {

        @UpdateMode int mode = getManagedMode(context);

        if (mode == MODE_UNDEFINED) {

            // Fall back to the user preferences
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                // The settings screen stores a string, ConfigReceiver's "int:update_mode" an int.
                Object value = defaultPreferences.getAll().get("update_mode");
                // toString then parseInt accepts either stored form, so "2" and 2 both give
                // MODE_AUTOMATIC_WINDOWED. A missing key means MODE_MANUAL, while an unparsable
                // value leaves MODE_UNDEFINED, which the return below also turns into MODE_MANUAL.
                mode = value == null ? MODE_MANUAL : Integer.parseInt(value.toString());

            } catch (NumberFormatException ignored) {
            }
        }

        return (mode == MODE_UNDEFINED ? MODE_MANUAL : mode);
    }

    /**
     * Joins a base URL and a path, each from Settings.Global with a built-in default. An empty
     * base counts as missing but only a null path does, so setting url_path to an empty string
     * yields the bare base URL with nothing appended.
     */
    public static String getServerUrl(Context context) {
        // check in global settings
        String url = Settings.Global.getString(context.getContentResolver(), "handheld.ota.url");

        if (TextUtils.isEmpty(url)) {
            url = "https://ota.vendor.example/api/v2";
        }

        // Use global settings or default path
        String path = Settings.Global.getString(context.getContentResolver(), "handheld.ota.url_path");

        if (path == null) {
            path = "/updates.json";
        }

        return url + path;
    }

    public static String getChannel(Context context) {

        // check in global settings
        String channel = Settings.Global.getString(context.getContentResolver(), "handheld.ota.channel");

        // Fall back to the user preferences
        if (channel == null) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            channel = defaultPreferences.getString("ota_channel", null);
        }

        // An empty Global value is not null, so it skips the preference and lands here on the
        // "release" default; only an absent Global key lets the user's ota_channel choice apply.
        if (TextUtils.isEmpty(channel)) {
            channel = "release";
        }

        return channel;
    }


    /**
     * Returns the window start in minutes since midnight, or -1 if no source gives one. Around the
     * policy lookup only a NullPointerException is caught, while the restriction lookup below
     * catches any Exception. Text sources use "HH:MM", e.g. "22:30" gives 22*60+30 = 1350; text
     * that does not split into exactly two parts on ':' or holds non-numbers is skipped and leaves
     * -1.
     */
    public static int getInstallWindowStart(Context context) {
        int installWindowStart = -1;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && devicePolicyManager != null) {
            try {
                if (devicePolicyManager.getSystemUpdatePolicy() != null) {
                    installWindowStart = devicePolicyManager.getSystemUpdatePolicy().getInstallWindowStart();
                }
            } catch (NullPointerException ex) {
            }
        }

        if (installWindowStart == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                UserManager userManager = context.getSystemService(UserManager.class);
                if (userManager != null) {
                    Bundle bundle = userManager.getApplicationRestrictions(context.getPackageName());
                    String start = bundle.getString("update_window_start", null);
                    if (start != null && start.contains(":")) {
                        String[] split = start.split(":");
                        if (split.length == 2) {
                            try {
                                installWindowStart = (Integer.parseInt(split[0]) * 60) + Integer.parseInt(split[1]);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (installWindowStart == -1) {
            // Unlike the restriction and the preference, the Global setting holds minutes since
            // midnight as a plain integer, not "HH:MM" text.
            installWindowStart = Settings.Global.getInt(context.getContentResolver(), "handheld.ota.window_start", -1);
        }

        if (installWindowStart == -1) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String start = defaultPreferences.getString("update_window_start", null);
            if (start != null && start.contains(":")) {
                String[] split = start.split(":");
                if (split.length == 2) {
                    try {
                        installWindowStart = Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        return installWindowStart;
    }

    /**
     * Mirrors getInstallWindowStart with the _end keys, e.g. "05:00" gives 300. The two bounds are
     * resolved independently, so start and end may come from different sources.
     */
    public static int getInstallWindowEnd(Context context) {
        int installWindowEnd = -1;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && devicePolicyManager != null) {
            try {
                if (devicePolicyManager.getSystemUpdatePolicy() != null) {
                    installWindowEnd = devicePolicyManager.getSystemUpdatePolicy().getInstallWindowEnd();
                }
            } catch (NullPointerException ex) {
            }
        }

        if (installWindowEnd == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                UserManager userManager = context.getSystemService(UserManager.class);
                if (userManager != null) {
                    Bundle bundle = userManager.getApplicationRestrictions(context.getPackageName());
                    String end = bundle.getString("update_window_end", null);
                    if (end != null && end.contains(":")) {
                        String[] split = end.split(":");
                        if (split.length == 2) {
                            try {
                                installWindowEnd = (Integer.parseInt(split[0]) * 60) + Integer.parseInt(split[1]);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (installWindowEnd == -1) {
            installWindowEnd = Settings.Global.getInt(context.getContentResolver(), "handheld.ota.window_end", -1);
        }

        if (installWindowEnd == -1) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String end = defaultPreferences.getString("update_window_end", null);
            if (end != null && end.contains(":")) {
                String[] split = end.split(":");
                if (split.length == 2) {
                    try {
                        installWindowEnd = Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        return installWindowEnd;
    }

    public static boolean insideInstallWindow(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Current local time in minutes since midnight, e.g. 14:05 gives 845; every call rereads
        // all sources for both bounds.
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int start = getInstallWindowStart(context);
        int end = getInstallWindowEnd(context);
        return insideInstallWindow(time, start, end);
    }

    /**
     * Uses a tri-state where 1 allows, 0 forbids and -1 means no managed value. A Global integer
     * other than 0, 1 or -1 counts as forbidden through the final == 1 test. Only when both
     * managed sources are silent does the user preference decide, defaulting to false.
     */
    public static boolean allowMeteredDownload(Context context) {

        // Check managed configuration
        int managed = -1; // -1 -> unset

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                UserManager userManager = context.getSystemService(UserManager.class);
                if (userManager != null) {
                    Bundle bundle = userManager.getApplicationRestrictions(context.getPackageName());

                    if (bundle.containsKey("allow_metered_download")) {
                        managed = bundle.getBoolean("allow_metered_download", false) ? 1 : 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Load system settings
        if (managed == -1) {
            managed = Settings.Global.getInt(context.getContentResolver(), "handheld.ota.allow_metered_download", -1);
        }

        // Fall back to the user preferences
        if (managed == -1) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return defaultPreferences.getBoolean("allow_metered_download", false);
        }

        //  0 -> false
        //  1 -> true
        return (managed == 1);
    }

    /**
     * Returns true when the offered update is newer than the version pinned for this device in
     * Settings.Global, and false when nothing is pinned. The key ends with the application's
     * device key, so the application context must be an UpdateApplication or the cast throws.
     */
    public static boolean isVersionLocked(Context context, UpdateInfo update) {
        String key = "handheld.ota.os_lock_" + ((UpdateApplication) context.getApplicationContext()).getDeviceApi().getDeviceKey();
        String version = Settings.Global.getString(context.getContentResolver(), key);

        if (TextUtils.isEmpty(version)) {
            return false;
        }

        // Compares the numbers in the versions one by one, so "10" sorts after "9", and the plain
        // strings when the numbers are equal. The update is locked when its name is greater than
        // the pinned version.
        String[] pinned = version.split("\\D+");
        String[] offered = update.getName().split("\\D+");
        for (int i = 0; i < Math.max(pinned.length, offered.length); i++) {
            // Splitting on non-digits can leave an empty first part, e.g. "v10" gives ["", "10"],
            // and one list can run out before the other; both cases count as zero, and BigInteger
            // keeps long digit runs from overflowing. Pinned "9.1" against offered "10.0" compares
            // 9 with 10 first, so order < 0 and the update is locked.
            BigInteger pinnedNumber = i < pinned.length && !pinned[i].isEmpty() ? new BigInteger(pinned[i]) : BigInteger.ZERO;
            BigInteger offeredNumber = i < offered.length && !offered[i].isEmpty() ? new BigInteger(offered[i]) : BigInteger.ZERO;
            int order = pinnedNumber.compareTo(offeredNumber);
            if (order != 0) {
                return order < 0;
            }
        }
        // Reached only when every number matches, e.g. pinned "1.0" and offered "1.0.0"; the
        // string compare then puts the shorter prefix first, so that update counts as locked.
        return version.compareTo(update.getName()) < 0;
    }

    /**
     * Takes all three values as minutes since midnight, with -1 for either bound meaning no
     * window. When end > start the window is inclusive at both ends, e.g. 120..240 contains 180.
     * When end < start it wraps past midnight: start 1350, end 300 contains 60 but not 720. Equal
     * bounds are treated as an empty window.
     */
    public static boolean insideInstallWindow(int time, int start, int end) {

        if (start == -1 || end == -1) {
            return false;
        }

        if (end > start) {
            return (time >= start && time <= end);
        } else if (end < start) {
            return (time <= end || time >= start);
        }

        return false;
    }
}
