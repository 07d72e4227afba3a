package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiAlgizRT10 extends DeviceApi {
    DeviceApiAlgizRT10(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Algiz RT10";
    }

    @Override
    public String getDeviceKey() {
        return "algiz_rt10";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
