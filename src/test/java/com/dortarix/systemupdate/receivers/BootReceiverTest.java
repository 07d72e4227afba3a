package com.dortarix.systemupdate.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.dortarix.systemupdate.TestUpdates;
import com.dortarix.systemupdate.host.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootReceiverTest {

    @Before
    public void setUp() {
        TestUpdates.startDevice();
    }

    @After
    public void tearDown() {
        Host.removeDevice();
    }

    @Test
    public void bootAfterAnUpdateShowsTheCleanupForTenSecondsWithoutBlockingThenTheInstalledNotification() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("prev_os_version", "0.9.0").commit();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        long start = SystemClock.elapsedRealtime();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemClock.elapsedRealtime() - start < 10000); // onReceive returned at once
        assertNotNull(notifications.getNotification(BootReceiver.NOTIFICATION_ID_CLEANUP));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(notifications.getNotification(BootReceiver.NOTIFICATION_ID_CLEANUP));
        assertNotNull(notifications.getNotification(BootReceiver.NOTIFICATION_ID_INSTALLED));
        assertFalse(preferences.contains("prev_os_version"));
    }
}
