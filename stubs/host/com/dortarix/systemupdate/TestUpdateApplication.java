package com.dortarix.systemupdate;

import com.dortarix.systemupdate.helpers.DownloadUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

/**
 * Robolectric creates this instead of UpdateApplication on the test classpath: the event bus, the
 * Timber forest and the Fetch instance are static and would otherwise outlive one run's
 * application.
 */
public class TestUpdateApplication extends UpdateApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(DownloadUtils.class, "fetch", null);
        Timber.uprootAll();
        super.onCreate();
    }
}
