package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.DeviceApi;

import java.util.UUID;

public class SerialFixer {
    /** key of the default SharedPreferences entry holding the generated random serial */
    private static final String RANDOM_SERIAL_KEY = "deviceapi_random_serial";

    /**
     * Applies the serial options of the {@link DeviceApi.Config}: the android-id replaces the device
     * serial when requested (and available), otherwise a random serial replaces it when requested.
     * The random serial is created once and kept in the default SharedPreferences.
     * Without either option the serial is returned as given.
     */
    public static String fix(Context context, String serial, DeviceApi.Config config) {
        if (config.useAndroidIdAsSerial()) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        }

        if (config.createRandomSerial()) {
            return getRandomSerial(context);
        }

        return serial;
    }

    private static synchronized String getRandomSerial(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String serial = preferences.getString(RANDOM_SERIAL_KEY, null);

        if (TextUtils.isEmpty(serial)) {
            serial = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            preferences.edit().putString(RANDOM_SERIAL_KEY, serial).commit();
        }

        return serial;
    }
}
