package com.dortarix.developertools.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiTest {
    private static final String UNIT_SERIAL = "persist.sys.unit.serial";

    private Context context;

    @Before
    public void setUp() {
        this.context = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.build.display.id", "OS-1.2.3");
        // Build.SERIAL is "unknown", so DeviceApi reads Build.getSerial(), which needs READ_PHONE_STATE
        ShadowBuild.setSerial("HW-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    // --- model mapping ---

    @Test
    public void everySupportedModelMapsToItsImplementation() {
        Object[][] models = {
                // Build.MODEL, implementation, name, device key
                {"NAUTIZ_X2", DeviceApiNautizX2.class, "Nautiz X2", "nautiz_x2"},
                {"Nautiz X2", DeviceApiNautizX2.class, "Nautiz X2", "nautiz_x2"},
                {"NAUTIZ_X6", DeviceApiNautizX6.class, "Nautiz X6", "nautiz_x6"},
                {"NAUTIZ_X6P", DeviceApiNautizX6P.class, "Nautiz X6P", "nautiz_x6p"},
                {"Nautiz_X9", DeviceApiNautizX9.class, "Nautiz X9", "nautiz_x9"},
                {"Nautiz X9P", DeviceApiNautizX9P.class, "Nautiz X9P", "nautiz_x9p"},
                {"Nautiz X21", DeviceApiNautizX21.class, "Nautiz X21", "nautiz_x21"},
                {"Nautiz X41", DeviceApiNautizX41.class, "Nautiz X41", "nautiz_x41"},
                {"Nautiz X81", DeviceApiNautizX81.class, "Nautiz X81", "nautiz_x81"},
                {"Algiz RT7", DeviceApiAlgizRT7.class, "Algiz RT7", "algiz_rt7"},
                {"ALGIZ_RT8", DeviceApiAlgizRT8.class, "Algiz RT8", "algiz_rt8"},
                {"ALGIZ_RT10", DeviceApiAlgizRT10.class, "Algiz RT10", "algiz_rt10"},
        };

        for (Object[] model : models) {
            ShadowBuild.setModel((String) model[0]);
            DeviceApi api = DeviceApi.get(this.context);

            assertEquals((String) model[0], model[1], api.getClass());
            assertEquals((String) model[0], model[2], api.getName());
            assertEquals((String) model[0], model[3], api.getDeviceKey());
            assertEquals((String) model[0], "OS-1.2.3", api.getCurrentVersion());
            assertTrue((String) model[0], DeviceApi.isHandheldDevice());
        }
    }

    @Test
    public void skuDeviceKeysFollowTheProduct() {
        DeviceApi.Config sku = new DeviceApi.Config().useSkuDeviceKey(true);

        ShadowBuild.setModel("NAUTIZ_X2");
        ShadowSystemProperties.override("ro.product.name", "Nautiz X2 EU");
        assertEquals("nautiz_x2_eu", DeviceApi.get(this.context, sku).getDeviceKey());

        ShadowBuild.setModel("NAUTIZ_X6");
        ShadowBuild.setProduct("NAUTIZ_X6_EEA");
        assertEquals("nautiz_x6_eu", DeviceApi.get(this.context, sku).getDeviceKey());
        assertEquals("nautiz_x6", DeviceApi.get(this.context).getDeviceKey());
    }

    @Test
    public void unknownModelsFallBackOnlyOnHandheldHardware() {
        ShadowBuild.setModel("Handheld Tab 8");
        ShadowBuild.setManufacturer("Handheld");
        ShadowBuild.setBrand("Acme");
        DeviceApi api = DeviceApi.get(this.context);
        assertEquals(DeviceApiFallback.class, api.getClass());
        assertEquals("Handheld Tab 8", api.getName());
        assertEquals("handheld_tab_8", api.getDeviceKey());
        assertEquals("OS-1.2.3", api.getCurrentVersion());

        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("HANDHELD");
        assertEquals(DeviceApiFallback.class, DeviceApi.get(this.context).getClass());

        ShadowBuild.setBrand("Acme");
        assertNull(DeviceApi.get(this.context));
        assertEquals(DeviceApiFallback.class, DeviceApi.get(this.context, new DeviceApi.Config().allowNonHandheld(true)).getClass());
    }

    // --- serial rules ---

    @Test
    public void unitSerialReplacesTheManufacturerSerialWhenSet() {
        ShadowBuild.setModel("NAUTIZ_X6P");
        assertEquals("HW-1", DeviceApi.get(this.context).getSerial());

        ShadowSystemProperties.override(UNIT_SERIAL, "U100");
        assertEquals("U100", DeviceApi.get(this.context).getSerial());
        assertEquals("HW-1", DeviceApi.get(this.context, new DeviceApi.Config()).getSerial());
    }

    @Test
    public void nautizX6EuSerialsEndWithASingleE() {
        ShadowBuild.setModel("NAUTIZ_X6");
        ShadowBuild.setProduct("NAUTIZ_X6_EEA");
        assertEquals("HW-1", DeviceApi.get(this.context).getSerial());

        ShadowSystemProperties.override(UNIT_SERIAL, "X6123");
        assertEquals("X6123E", DeviceApi.get(this.context).getSerial());

        ShadowSystemProperties.override(UNIT_SERIAL, "X6123EE");
        assertEquals("X6123E", DeviceApi.get(this.context).getSerial());

        ShadowBuild.setProduct("NAUTIZ_X6");
        ShadowSystemProperties.override(UNIT_SERIAL, "X6123");
        assertEquals("X6123", DeviceApi.get(this.context).getSerial());
    }

    @Test
    public void imeiReplacesTheSerialOnlyWithThePhoneStatePermission() {
        ShadowBuild.setModel("Nautiz X21");
        shadowOf(this.context.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        DeviceApi.Config imei = new DeviceApi.Config().useImeiAsSerial(true);
        assertEquals("356938035643809", DeviceApi.get(this.context, imei).getSerial());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Build.UNKNOWN, DeviceApi.get(this.context, imei).getSerial());
    }

    @Test
    public void androidIdReplacesTheSerial() {
        ShadowBuild.setModel("Nautiz X21");
        Settings.Secure.putString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        assertEquals("a1b2c3d4", DeviceApi.get(this.context, new DeviceApi.Config().useAndroidIdAsSerial(true)).getSerial());
    }

    @Test
    public void randomSerialIsCreatedOnceAndKept() {
        ShadowBuild.setModel("Nautiz X21");
        DeviceApi.Config config = new DeviceApi.Config().createRandomSerial(true);

        String first = DeviceApi.get(this.context, config).getSerial();
        assertFalse(TextUtils.isEmpty(first));
        assertNotEquals("HW-1", first);
        assertEquals(first, DeviceApi.get(this.context, config).getSerial());
    }
}
