package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiAlgizRT7 extends DeviceApi {
    DeviceApiAlgizRT7(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Algiz RT7";
    }

    @Override
    public String getDeviceKey() {
        return "algiz_rt7";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
