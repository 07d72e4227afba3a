/*
 * Tests the application's startup under Robolectric. With LazyApplication ON, the application is
 * created only at the first RuntimeEnvironment.getApplication() call, so each test stores a
 * setting or the build model first and then triggers creation. The tests check three outcomes: a
 * log file is written when the logger setting lists "system-update", no file is written otherwise,
 * and an unsupported model gets no device API plus a warning toast. TestUpdates.startDevice runs
 * before each test and Host.removeDevice after it.
 */
package com.dortarix.systemupdate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.dortarix.systemupdate.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateApplicationTest {

    @Before
    public void setUp() {
        TestUpdates.startDevice();
    }

    @After
    public void tearDown() {
        Host.removeDevice();
    }

    /**
     * Stores the comma-separated logger list before getApplication creates the application, then
     * logs one info line tagged "Test". It returns the file the log is expected in, which may not
     * exist.
     */
    private static File logAfterStart(String loggers) throws Exception {
        Settings.Global.putString(null, "handheld.logger", loggers);
        Application app = RuntimeEnvironment.getApplication();
        Timber.tag("Test").i("started");
        return new File(app.getFilesDir(), "system-update.log");
    }

    @Test
    public void logsToTheFileWhenTheLoggerSettingListsSystemUpdate() throws Exception {
        File log = logAfterStart("launcher,system-update");
        // Only the ending is compared, so earlier lines, and whatever precedes the level and tag
        // on the last line, are not checked.
        assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).endsWith(" I/Test: started\n"));
    }

    @Test
    public void logsNoFileForOtherLoggers() throws Exception {
        // "launcher" alone does not name system-update, so the log file must not be created.
        assertFalse(logAfterStart("launcher").exists());
    }

    @Test
    public void unsupportedHardwareGetsNoDeviceApi() {
        // Set before getApplication, so the application created by that call starts on this model.
        ShadowBuild.setModel("Pixel 9");
        UpdateApplication app = (UpdateApplication) RuntimeEnvironment.getApplication();
        assertNull(app.getDeviceApi());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are running this app on unsupported hardware"));
    }
}
