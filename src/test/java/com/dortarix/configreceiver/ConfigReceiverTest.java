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
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dortarix.systemupdate.helpers.ManagedSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
                .putExtra("long:retry_after", "5")
                .putExtra("int:retry_count", "two"); // not a number: skipped, the rest is kept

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

    @Test
    public void exportedSettingsImportAgainWithoutTheFilteredKeys() throws Exception {
        SharedPreferences source = this.context.getSharedPreferences("source", Context.MODE_PRIVATE);
        source.edit().putString("ota_channel", "beta & <test>").putLong("retry_after", 5L).putFloat("ratio", 1.5f)
                .putStringSet("days", Set.of("mon", "tue")).putBoolean("send_stats", true).putInt("update_mode", 2).commit();
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class, ClassParameter.from(Context.class, this.context));
        PreferenceScreen screen = manager.createPreferenceScreen(this.context);
        for (String key : source.getAll().keySet()) {
            Preference preference = new Preference(this.context);
            preference.setKey(key);
            screen.addPreference(preference);
        }
        File file = new File(this.context.getFilesDir(), "export.xml");
        assertTrue(ConfigReceiver.exportSettings(file, source, screen, new String[]{"update_mode", "send_stats"}));

        SharedPreferences imported = this.context.getSharedPreferences("imported", Context.MODE_PRIVATE);
        assertTrue(ConfigReceiver.importSettings(imported, file));
        assertEquals(Map.of("ota_channel", "beta & <test>", "retry_after", 5L, "ratio", 1.5f, "days", Set.of("mon", "tue")), imported.getAll());
    }
}
