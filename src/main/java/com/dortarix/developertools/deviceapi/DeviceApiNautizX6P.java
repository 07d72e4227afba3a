/*
 * Adapts the shared DeviceApi to one handheld model. It reads the build display id as the current
 * version, reports a fixed device key and name, and derives the serial number. Scan results are
 * sent as a broadcast whose extras ask the receiver to insert the text and, optionally, press a
 * key.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.systemupdate.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiNautizX6P extends DeviceApi {
    DeviceApiNautizX6P(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    @Override
    public String getSerial() {
        // The config flag, checked with this class's device key, decides whether the unit serial
        // is tried. A null or empty result falls back to the base serial, and SerialFixer runs on
        // either one.
        String serial = null;
        if (getConfig().useUnitSerial("nautiz_x6p")) {
            serial = SystemUtil.getUnistrongSerial();
        }
        if (TextUtils.isEmpty(serial)) {
            serial = super.getSerial();
        }
        return SerialFixer.fix(getContext(), serial, getConfig());
    }

    @Override
    public void handleResultWithInputConnection(String scanText, String suffix) {
        Intent intent = new Intent("com.iData.Scancontext");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Scan_context", scanText);
        // Both line endings map to Enter. Any other suffix, including empty, adds no key extras,
        // so only the text is sent. The suffix must not be null, since a string switch on null
        // throws.
        switch (suffix) {
            case "\n":
            case "\r\n":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER);
                break;
            case " ":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_SPACE);
                break;
            case "\t":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_TAB);
                break;
        }
        getContext().sendBroadcast(intent);
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x6p";
    }

    @Override
    public String getName() {
        return "Nautiz X6P";
    }
}
