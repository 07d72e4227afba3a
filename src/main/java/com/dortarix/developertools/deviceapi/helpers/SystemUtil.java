package com.dortarix.developertools.deviceapi.helpers;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemUtil {
    // the unit serial (the serial printed on the device label) is published in this system property
    private static final String UNIT_SERIAL_PROPERTY = "persist.sys.unit.serial";

    /**
     * @return the unit serial, or "" if it is not set or cannot be read
     */
    public static String getUnistrongSerial() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String serial = (String) get.invoke(null, UNIT_SERIAL_PROPERTY, "");
            return (serial != null ? serial.trim() : "");
        } catch (Exception e) {
            Log.w("SystemUtil", "getUnistrongSerial failed", e);
            return "";
        }
    }
}
