/*
 * DeviceApi with a fixed device key, firmware read from the display-id system property, and
 * scanned text broadcast to an input service with zero inter-character delay.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.content.Intent;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiNautizX21 extends DeviceApi {
    DeviceApiNautizX21(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X21";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x21";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }

    @Override
    public void handleResultWithInputConnection(String content, String terminator) {
        Intent intent = new Intent("InputMethodService");
        intent.putExtra("Barcode", content);
        intent.putExtra("IntercharDelay", 0);
        // Unlike the base class, the terminator string is forwarded unchanged rather than mapped
        // to a key code.
        intent.putExtra("Terminator", terminator);
        this.getContext().sendBroadcast(intent);
    }
}
