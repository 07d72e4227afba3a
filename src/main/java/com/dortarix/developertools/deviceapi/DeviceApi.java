package com.dortarix.developertools.deviceapi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.IntDef;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceApi {
    public static final int SCANNERTYPE_NONE = 0;

    public static final int SCANNERTYPE_UNKNOWN = -1;

    public static final int SCANNERTYPE_1D = 1;

    public static final int SCANNERTYPE_2D = 2;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({
            SCANNERTYPE_NONE,
            SCANNERTYPE_UNKNOWN,
            SCANNERTYPE_1D,
            SCANNERTYPE_2D
    })
    public @interface ScannerType {}

    public static DeviceApi get(Context context) {
        return get(context, Config.DEFAULT);
    }

    public static DeviceApi get(Context context, Config config) {
        switch (Build.MODEL) {
            case "NAUTIZ_X2": //fall
            case "Nautiz X2":
                return new DeviceApiNautizX2(context, config);
            case "NAUTIZ_X6":
                return new DeviceApiNautizX6(context, config);
            case "NAUTIZ_X6P":
                return new DeviceApiNautizX6P(context, config);
            case "Nautiz_X9":
                return new DeviceApiNautizX9(context, config);
            case "Nautiz X9P":
                return new DeviceApiNautizX9P(context, config);
            case "Nautiz X21":
                return new DeviceApiNautizX21(context, config);
            case "Nautiz X41":
                return new DeviceApiNautizX41(context, config);
            case "Nautiz X81":
                return new DeviceApiNautizX81(context, config);
            case "Algiz RT7":
                return new DeviceApiAlgizRT7(context, config);
            case "ALGIZ_RT8":
                return new DeviceApiAlgizRT8(context, config);
            case "ALGIZ_RT10":
                return new DeviceApiAlgizRT10(context, config);
            default:
                break;
        }

        Log.e("DeviceApi", Build.MODEL + "/" + Build.DEVICE + " is not supported!");

        if ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase())) {
            Log.w("DeviceApi", "Using FallbackDevice for generic handheld device (MANUFACTURER = " + Build.MANUFACTURER + ", BRAND = " + Build.BRAND + ")");
            return new DeviceApiFallback(context, config);
        } else if (config.allowNonHandheld()) {
            Log.w("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
            return new DeviceApiFallback(context, config);
        } else {
            Log.e("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
            return null;
        }
    }

    public static boolean isHandheldDevice() {
        switch (Build.MODEL) {
            case "NAUTIZ_X2": //fall
            case "Nautiz X2":
            case "NAUTIZ_X6":
            case "NAUTIZ_X6P":
            case "Nautiz_X9":
            case "Nautiz X9P":
            case "Nautiz X21":
            case "Nautiz X41":
            case "Nautiz X81":
            case "Algiz RT7":
            case "ALGIZ_RT8":
            case "ALGIZ_RT10":
                return true;
            default:
                break;
        }

        return ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase()));
    }

    public static class Config {
        public static Config DEFAULT = new Config()
                .useUnitSerial(true) // use the unit serial for all devices
                .useSkuDeviceKey(false) // do not use the SKU to create a specific Device Key for each sub release
                .allowNonHandheld(false) // do not allow unknown devices to use the handheld fallback implementation
                .createRandomSerial(false) // do not generate a random device serial
                .useAndroidIdAsSerial(false) // do not use the android-id value instead of the device serial
                .useImeiAsSerial(false); // do not use the IMEI value instead of the device serial

        /**
         * models (or "*" for all models) for which the unit serial is used instead of the manufacturer serial.
         * If the unit serial is not available, {@link DeviceApi#getSerial()} uses the manufacturer serial instead.
         */
        private List<String> useUnitSerial = new ArrayList<>();

        /**
         * whether to use the SKU to create a specific Device Key
         */
        private boolean useSkuDeviceKey = false;

        /**
         * Instead of returning null, DeviceApi.get will also create an instance of the FallbackDevice if no compatible DeviceApi is available.
         */
        private boolean allowNonHandheld = false;

        /**
         * whether to generate a random device serial
         */
        private boolean createRandomSerial = false;

        /**
         * whether to use the android-id instead of the device serial
         */
        private boolean useAndroidIdAsSerial = false;

        /**
         * whether to use the IMEI instead of the device serial
         */
        private boolean useImeiAsSerial = false;

        public boolean useUnitSerial() {
            return (this.useUnitSerial.contains("*"));
        }

        public boolean useUnitSerial(String modelPrefix) {
            return (this.useUnitSerial.contains("*") ||  this.useUnitSerial.contains(modelPrefix));
        }

        public Config useUnitSerial(boolean useUnitSerial) {
            return useUnitSerial("*", useUnitSerial);
        }

        public Config useUnitSerial(String modelPrefix, boolean useUnitSerial) {
            if (useUnitSerial) {
                this.useUnitSerial.add(modelPrefix);
            } else {
                this.useUnitSerial.remove(modelPrefix);
            }
            return this;
        }

        public boolean useSkuDeviceKey() {
            return useSkuDeviceKey;
        }

        public Config useSkuDeviceKey(boolean useSkuDeviceKey) {
            this.useSkuDeviceKey = useSkuDeviceKey;
            return this;
        }

        public boolean allowNonHandheld() {
            return allowNonHandheld;
        }

        public Config allowNonHandheld(boolean allowNonHandheld) {
            this.allowNonHandheld = allowNonHandheld;
            return this;
        }

        public boolean createRandomSerial() {
            return createRandomSerial;
        }

        public Config createRandomSerial(boolean createRandomSerial) {
            this.createRandomSerial = createRandomSerial;
            return this;
        }

        public boolean useAndroidIdAsSerial() {
            return useAndroidIdAsSerial;
        }

        public Config useAndroidIdAsSerial(boolean useAndroidIdAsSerial) {
            this.useAndroidIdAsSerial = useAndroidIdAsSerial;
            return this;
        }

        public boolean useImeiAsSerial() {
            return useImeiAsSerial;
        }

        public Config useImeiAsSerial(boolean useImeiAsSerial) {
            this.useImeiAsSerial = useImeiAsSerial;
            return this;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "useUnitSerial=" + useUnitSerial +
                    ", useSkuDeviceKey=" + useSkuDeviceKey +
                    ", allowNonHandheld=" + allowNonHandheld +
                    ", createRandomSerial=" + createRandomSerial +
                    ", useAndroidIdAsSerial=" + useAndroidIdAsSerial +
                    ", useImeiAsSerial=" + useImeiAsSerial +
                    '}';
        }
    }

    private Context context;
    private Config config;

    DeviceApi(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    protected Context getContext() {
        return this.context;
    }

    protected Config getConfig() {
        return this.config;
    }

    public abstract String getName();

    public abstract String getDeviceKey();

    public abstract String getCurrentVersion();

    public String getSerial() {
        String serial;

        if (this.getConfig().useImeiAsSerial() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // use the IMEI as serial number (without the phone-state permission the default serial is used)
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            serial = telephonyManager.getImei();
        } else {
            // fall back to default serial
            serial = Build.SERIAL;

            if (Build.UNKNOWN.equals(serial) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        serial = Build.getSerial();
                    } catch (SecurityException e) {
                    }
                }
            }
        }

        return SerialFixer.fix(this.getContext(), serial, this.getConfig());
    }

    public boolean hasScanner() {
        return (this.getScannerType() != SCANNERTYPE_NONE);
    }

    public @ScannerType int getScannerType() {
        return SCANNERTYPE_NONE;
    }

    public void handleResultWithInputConnection(String content, String terminator) {
        Intent intent = new Intent("com.dortarix.scanner.INPUT");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("content", content);

        switch (terminator) {
            case "\r\n": //fall
            case "\n":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER);
                break;
            case "\t":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_TAB);
                break;
            case " ":
                intent.putExtra("simulate_keyboard", true);
                intent.putExtra("keycode", KeyEvent.KEYCODE_SPACE);
                break;
        }

        this.getContext().sendBroadcast(intent);
    }

    public static String getVersion() {
        return "0.12.0";
    }
}
