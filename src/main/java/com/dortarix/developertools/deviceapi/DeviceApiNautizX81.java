package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiNautizX81 extends DeviceApi {
    DeviceApiNautizX81(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X81";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x81";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
