package com.dortarix.systemupdate.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.dortarix.configreceiver.ConfigReceiver;
import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.fragments.NewUpdateFragment;
import com.dortarix.systemupdate.helpers.ManagedSettings;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.TestUpdates;
import com.dortarix.systemupdate.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The screens as a person uses them, against a local update server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    private Application app;
    private HttpServer server;
    private byte[] zip;
    private volatile String catalog;

    @Before
    public void setUp() throws Exception {
        TestUpdates.startDevice();
        byte[] payload = new byte[4096];
        System.arraycopy("CrAU".getBytes(UTF_8), 0, payload, 0, 4);
        zip = TestUpdates.updatePackage(payload);
        server = TestUpdates.serve(exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zip : catalog.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        Host.removeDevice();
        server.stop(0);
    }

    private void startApp(String ab, String catalogVersion) throws Exception {
        ShadowSystemProperties.override("ro.build.ab_update", ab);
        app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Settings.Global.putString(app.getContentResolver(), "handheld.ota.url", url + "/api/v2");
        catalog = "{\"nautiz_x21\":{\"release\":{\"name\":\"" + catalogVersion + "\",\"release_date\":\"0\","
                + "\"download_url\":\"" + url + "/files/update.zip\",\"download_size\":\"" + zip.length + "\","
                + "\"download_hash\":\"" + TestUpdates.md5(zip)
                + "\",\"release_notes\":\"Fixes and improvements.\"}}}";
    }

    private static Activity open(String command) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_COMMAND, command);
        Host.start(MainActivity.class, intent);
        Host.loop(20);
        return Host.top();
    }

    private static String text(int id) {
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    private static void press() {
        Button button = Host.top().findViewById(R.id.button_action);
        assertTrue(button.isEnabled());
        button.performClick();
        Host.loop(20);
    }

    private String string(int id, Object... args) {
        return app.getString(id, args);
    }

    @Test
    public void showsNoUpdateThenTheUpdateFoundByTheCheckButton() throws Exception {
        startApp("false", "1.0.0");
        open(null);
        assertEquals(string(R.string.status_latest), text(R.id.text_status));
        assertEquals(string(R.string.no_update, "1.0.0"), text(R.id.textView));
        assertEquals(string(R.string.button_check), text(R.id.button_action));

        catalog = catalog.replace("1.0.0", "2.0.0");
        press();
        assertEquals(string(R.string.status_new), text(R.id.text_status));
        assertTrue(text(R.id.text_release_notes).startsWith("Version 2.0.0\nInstalled: 1.0.0"));
        assertEquals(string(R.string.button_download), text(R.id.button_action));

        // a status event for the fragment while its view is destroyed is not drawn
        FragmentManager fragments = ((MainActivity) Host.top()).getSupportFragmentManager();
        NewUpdateFragment fragment = (NewUpdateFragment) fragments.findFragmentById(R.id.fragment);
        fragments.beginTransaction().detach(fragment).commitNow();
        fragment.onUpdateStatusEvent(new UpdateStatusEvent(Status.QUEUED));
    }

    @Test
    public void buttonDownloadsThenInstallsThroughRecovery() throws Exception {
        startApp("false", "2.0.0");
        open(null);
        press();
        assertEquals(string(R.string.status_ready_to_update), text(R.id.text_status));
        assertEquals(string(R.string.button_install), text(R.id.button_action));

        press();
        assertTrue(Host.isRebooted());
        assertEquals(1, Host.recoveryCommands.size());
        assertTrue(Host.recoveryCommands.get(0).startsWith("--update_package=" + app.getFilesDir() + "/updates/update-2.0.0_"));
        assertEquals("recovery-update", shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }

    @Test
    public void abInstallShowsRestartWhichReboots() throws Exception {
        startApp("true", "2.0.0");
        open(null);
        press();
        press();
        assertEquals(string(R.string.status_ready_to_reboot), text(R.id.text_status));
        assertEquals(string(R.string.button_reboot), text(R.id.button_action));
        assertFalse(Host.isRebooted());

        press();
        assertTrue(Host.isRebooted());
        assertTrue(Host.recoveryCommands.isEmpty());
    }

    @Test
    public void installCommandInstallsTheReadyUpdate() throws Exception {
        startApp("false", "2.0.0");
        open(null);
        press();
        open(MainActivity.ACTION_COMMAND_INSTALL);
        assertTrue(Host.isRebooted());
        assertEquals(1, Host.recoveryCommands.size());
    }

    @Test
    public void releaseNotesCommandShowsTheNotesOfTheCurrentVersionOnly() throws Exception {
        startApp("false", "1.0.0");
        open(MainActivity.ACTION_COMMAND_RELEASE_NOTES);
        assertTrue(Host.top() instanceof ReleaseNotesActivity);
        assertEquals("Fixes and improvements.", text(R.id.text_release_notes));

        catalog = catalog.replace("1.0.0", "2.0.0");
        Host.start(ReleaseNotesActivity.class, new Intent(app, ReleaseNotesActivity.class));
        Host.loop(20);
        assertEquals(string(R.string.no_release_notes, "1.0.0"), text(R.id.text_release_notes));
    }

    @Test
    public void updateModeDialogStoresTheModeManagedSettingsReads() throws Exception {
        startApp("false", "1.0.0");
        new ConfigReceiver().onReceive(app, new Intent().putExtra("int:update_mode", "0"));
        SettingsActivity settings = Host.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        Host.loop(5);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("update_mode").performClick();
        Host.loop(5);

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(ManagedSettings.MODE_AUTOMATIC_UPDATE, ManagedSettings.getMode(app));
    }
}
