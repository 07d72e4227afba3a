package com.dortarix.systemupdate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

/**
 * The start: runs the app on Robolectric as a device would, from the options given as system
 * properties (see the README), then prints what a person would see and saves target/screen.png.
 * Its name is outside Surefire's default includes, so only `-Dtest=AppHost` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        double seconds = Double.parseDouble(System.getProperty("seconds", "60"));
        ShadowBuild.setModel(System.getProperty("model", "Nautiz X21"));
        ShadowSystemProperties.override("ro.build.display.id", System.getProperty("version", "1.0.0"));
        ShadowSystemProperties.override("ro.build.ab_update", System.getProperty("ab", "false"));
        if (System.getProperty("log") != null) {
            // The app's own debug logging, as the debug system property turns it on on a device.
            ShadowSystemProperties.override("debug.dortarix.systemupdate", "true");
            ShadowLog.stream = System.out;
        }
        Host.installDevice();

        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("server") != null) {
            Settings.Global.putString(app.getContentResolver(), "handheld.ota.url", System.getProperty("server"));
        }
        if (System.getProperty("mode") != null) {
            Settings.Global.putString(app.getContentResolver(), "handheld.ota.mode", System.getProperty("mode"));
        }

        String broadcast = System.getProperty("broadcast");
        if (broadcast != null) {
            // As `am broadcast -a ACTION --es key value`, each action in turn.
            for (String action : broadcast.split(",")) {
                Intent intent = new Intent(action);
                String extras = System.getProperty("extra");
                if (extras != null) {
                    for (String extra : extras.split(",")) {
                        String[] pair = extra.split("=", 2);
                        intent.putExtra(pair[0], pair[1]);
                    }
                }
                app.sendBroadcast(intent);
                Host.loop(seconds);
            }
        } else {
            Intent intent = new Intent(app, MainActivity.class);
            if (System.getProperty("command") != null) {
                intent.putExtra(MainActivity.EXTRA_COMMAND, System.getProperty("command"));
            }
            Host.start(MainActivity.class, intent);
            Host.loop(seconds);
            int presses = Integer.parseInt(System.getProperty("press", "0"));
            for (int i = 0; i < presses && !Host.isRebooted(); i++) {
                System.out.println("press button_action: " + Host.top().findViewById(R.id.button_action).performClick());
                Host.loop(seconds);
            }
            if (System.getProperty("menu") != null && !Host.isRebooted()) {
                Activity top = Host.top();
                shadowOf(top).clickMenuItem(top.getResources().getIdentifier(System.getProperty("menu"), "id", top.getPackageName()));
                Host.loop(seconds);
            }
            if (System.getProperty("preference") != null && !Host.isRebooted()) {
                Fragment settings = ((androidx.fragment.app.FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.settings);
                ((PreferenceFragmentCompat) settings).findPreference(System.getProperty("preference")).performClick();
                Host.loop(seconds);
            }
        }

        System.out.println("---- what a person sees ----");
        System.out.print(Host.describe());
        Host.screenshot(new File("target/screen.png"));
    }

    @After
    public void tearDown() {
        Host.removeDevice();
    }
}
