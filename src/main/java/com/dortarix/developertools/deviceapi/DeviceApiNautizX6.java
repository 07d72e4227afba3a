package com.dortarix.developertools.deviceapi;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.systemupdate.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

import java.lang.reflect.Method;

class DeviceApiNautizX6 extends DeviceApi {
    DeviceApiNautizX6(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X6";
    }

    @Override
    public String getDeviceKey() {
        if (this.getConfig().useSkuDeviceKey()) {
            if (this.isEuSku()) {
                return "nautiz_x6_eu";
            }
        }

        return "nautiz_x6";
    }

    private boolean isEuSku() {
        return "NAUTIZ_X6_EEA".equals(Build.PRODUCT);
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(this.getContext(), "ro.build.display.id");
    }

    @Override
    public String getSerial() {
        String serial = null;

        if (this.getConfig().useUnitSerial("nautiz_x6")) {
            serial = SystemUtil.getUnistrongSerial();

            if (!TextUtils.isEmpty(serial)) {
                if (this.isEuSku() && !serial.endsWith("E")) {
                    serial += "E";
                }
            }

            // strip duplicated trailing E characters from the serial number
            while (this.isEuSku() && serial != null && serial.endsWith("EE")) {
                serial = serial.substring(0,serial.length()-1);
            }
        }

        if (TextUtils.isEmpty(serial)) {
            serial = super.getSerial();
        }

        return SerialFixer.fix(this.getContext(), serial, this.getConfig());
    }

    @Override
    public void handleResultWithInputConnection(String content, String terminator) {
        try {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            Class<?> inputMethodManagerClass = imm.getClass();
            Method showTextFromUart = inputMethodManagerClass.getMethod("showTextFromUart", String.class);

            showTextFromUart.invoke(imm, content);

            switch (terminator) {
                case "\r\n": //fall
                case "\n":
                    (new Instrumentation()).sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
                    break;
                case "\t":
                    (new Instrumentation()).sendKeyDownUpSync(KeyEvent.KEYCODE_TAB);
                    break;
                case " ":
                    (new Instrumentation()).sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE);
                    break;
            }
        } catch (Exception e) {
            Log.e("DeviceApiNautizX6","handleResultWithInputConnection failed", e);
        }
    }
}
