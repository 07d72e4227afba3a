package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiAlgizRT8 extends DeviceApi {
    DeviceApiAlgizRT8(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Algiz RT8";
    }

    @Override
    public String getDeviceKey() {
        return "algiz_rt8";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
