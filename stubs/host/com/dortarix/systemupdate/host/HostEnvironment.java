package com.dortarix.systemupdate.host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Host part: the device's /data partition. Robolectric leaves Environment.getDataDirectory() at the
 * host's own /data, so it becomes a folder in the run's temporary directory.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
    private static File dataDirectory;

    @Implementation
    protected static synchronized File getDataDirectory() {
        if (dataDirectory == null) {
            dataDirectory = RuntimeEnvironment.getTempDirectory().create("data").toFile();
        }
        return dataDirectory;
    }

    @Resetter
    public static synchronized void reset() {
        ShadowEnvironment.reset();
        dataDirectory = null;
    }
}
