/*
 * DeviceApi for one model family that reads its device key, firmware version and scanner type from
 * system properties and hands scanned text to a vendor input service through its own broadcast
 * action and extras.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dortarix.systemupdate.helpers.SystemProperties;

class DeviceApiNautizX2 extends DeviceApi {
    DeviceApiNautizX2(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X2";
    }

    @Override
    public String getDeviceKey() {
        if (this.getConfig().useSkuDeviceKey()) {
            // With SKU keys the product name property is lowercased and spaces become underscores,
            // e.g. "Abc Pro" gives "abc_pro".
            String deviceName = SystemProperties.get(this.getContext(),"ro.product.name");
            return deviceName.toLowerCase().replace(" ","_");
        } else {
            return "nautiz_x2";
        }
    }

    @Override
    public String getCurrentVersion() {
        // A non-empty custom build version is preferred over the generic display id.
        String customVersion = SystemProperties.get(this.getContext(), "ro.custom.build.version");
        if (!TextUtils.isEmpty(customVersion)) {
            return customVersion;
        } else {
            return SystemProperties.get(this.getContext(), "ro.build.display.id");
        }
    }

    @Override
    public @ScannerType int getScannerType() {
        String camType = SystemProperties.get(this.getContext(),"ro.idata.camtype");

        // if `camType` is not set, fall back to 'persist.sys.idata.camtype'
        if (TextUtils.isEmpty(camType)) {
            camType = SystemProperties.get(this.getContext(),"persist.sys.idata.camtype");
        }

        // Only camera type "3" means 2D; any other value, empty included, reports 1D, so this
        // model never reports no scanner.
        if ("3".equals(camType)) {
            return SCANNERTYPE_2D;
        }

        return SCANNERTYPE_1D;
    }

    @Override
    public void handleResultWithInputConnection(String content, String terminator) {
        Intent intent = new Intent("com.iData.Scancontext");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Scan_context", content);

        // Same terminator mapping as the base class but with vendor extra names; other terminators
        // send the text alone.
        switch (terminator) {
            case "\n": //fall
            case "\r\n":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER);
                break;
            case "\t":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_TAB);
                break;
            case " ":
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_SPACE);
                break;
        }

        this.getContext().sendBroadcast(intent);
    }
}
