package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiNautizX9P extends DeviceApi {
    DeviceApiNautizX9P(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X9P";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x9p";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
