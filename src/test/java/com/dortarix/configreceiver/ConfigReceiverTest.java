package com.dortarix.configreceiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dortarix.systemupdate.helpers.ManagedSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigReceiverTest {
    private Context context;

    @Before
    public void setUp() {
        this.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesBroadcastStoresTypedValuesInTheDefaultPreferences() {
        Intent intent = new Intent()
                .putExtra("int:update_mode", "2")
                .putExtra("bool:allow_metered_download", "true")
                .putExtra("long:retry_after", "5");

        new ConfigReceiver().onReceive(this.context, intent);

        assertEquals(ManagedSettings.MODE_AUTOMATIC_WINDOWED, ManagedSettings.getMode(this.context));
        assertTrue(ManagedSettings.allowMeteredDownload(this.context));
        assertEquals(5L, PreferenceManager.getDefaultSharedPreferences(this.context).getLong("retry_after", -1));
    }

    @Test
    public void manifestMetaDataNamesTheTargetPreferences() {
        Bundle metaData = new Bundle();
        metaData.putString("CONFIG_PREFERENCES_NAME", "managed_config");
        shadowOf(this.context.getPackageManager()).getInternalMutablePackageInfo(this.context.getPackageName()).applicationInfo.metaData = metaData;

        new ConfigReceiver().onReceive(this.context, new Intent().putExtra("ota_channel", "beta"));

        assertEquals("beta", this.context.getSharedPreferences("managed_config", Context.MODE_PRIVATE).getString("ota_channel", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(this.context).contains("ota_channel"));
    }

    @Test
    public void fileBroadcastImportsTheConfigXml() throws IOException {
        File file = new File(this.context.getFilesDir(), "config.xml");
        Files.write(file.toPath(), "<config version=\"1\"><update_mode type=\"integer\">3</update_mode></config>".getBytes(UTF_8));

        Intent intent = new Intent()
                .putExtra("format", "file")
                .putExtra("file", file.getAbsolutePath());
        new ConfigReceiver().onReceive(this.context, intent);

        assertEquals(ManagedSettings.MODE_POSTPONE, ManagedSettings.getMode(this.context));
    }
}
