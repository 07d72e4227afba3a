package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

import com.dortarix.systemupdate.helpers.SystemProperties;

import java.util.Locale;

/**
 * generic implementation for handheld devices without a dedicated DeviceApi, based on {@link Build#MODEL}
 */
class DeviceApiFallback extends DeviceApi {
    DeviceApiFallback(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceKey() {
        return Build.MODEL.toLowerCase(Locale.ROOT).replace(" ", "_");
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
