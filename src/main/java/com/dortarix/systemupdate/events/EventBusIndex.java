/*
 * Precomputed subscriber table for the greenrobot EventBus, filled once in the static block and
 * looked up by class when a subscriber registers, so the bus does not have to scan each class for
 * handler methods. Each entry pairs a subscriber class with its handler method names, event types
 * and thread modes, and the names must match real methods or resolving them fails.
 * UpdateApplication handles status and check events on a background thread and dialog events on
 * the main thread, while MainActivity and NewUpdateFragment handle all of theirs on the main
 * thread.
 */
package com.dortarix.systemupdate.events;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Provides a pre-built list of subscribers, functions
 * and subscriber-to-subscriber-method lookup indices for faster initialization at runtime.
 */
public class EventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells the bus to also look at the subscriber's superclasses for handler
        // methods.
        putIndex(new SimpleSubscriberInfo(com.dortarix.systemupdate.UpdateApplication.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStatusEvent", UpdateStatusEvent.class, org.greenrobot.eventbus.ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onUpdateCheckEvent", UpdateCheckEvent.class, org.greenrobot.eventbus.ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onProgressDialogEvent", ProgressDialogEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
            new SubscriberMethodInfo("onErrorDialogEvent", ErrorDialogEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.dortarix.systemupdate.activities.MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStatusEvent", UpdateStatusEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateCheckEvent", UpdateCheckEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateEngineComplete", UpdateEngineCompleteEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.dortarix.systemupdate.fragments.NewUpdateFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStatusEvent", UpdateStatusEvent.class, org.greenrobot.eventbus.ThreadMode.MAIN),
        }));

    }

    /**
     * Entries are keyed by subscriber class, so a second entry for the same class would replace
     * the first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class not listed here yields null, which leaves the bus to fall back on its own method
        // lookup for that subscriber.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
