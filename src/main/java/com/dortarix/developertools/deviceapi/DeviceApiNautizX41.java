package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiNautizX41 extends DeviceApi {
    DeviceApiNautizX41(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X41";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x41";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }
}
