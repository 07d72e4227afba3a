/*
 * Wraps a platform UsageStats, forwarding its public getters and adding a launch count read from a
 * private field by reflection.
 */
package com.dortarix.systemupdate.models;

import android.app.usage.UsageStats;

import java.lang.reflect.Field;

public class ExtendedUsageStats {

    private final UsageStats stats;

    public ExtendedUsageStats(UsageStats stats) {
        this.stats = stats;
    }

    public String getPackageName() {
        return stats.getPackageName();
    }

    public long getFirstTimeStamp() {
        return stats.getFirstTimeStamp();
    }

    public long getLastTimeStamp() {
        return stats.getLastTimeStamp();
    }

    public long getLastTimeUsed() {
        return stats.getLastTimeUsed();
    }

    public long getLastTimeVisible() {
        return stats.getLastTimeVisible();
    }

    public long getTotalTimeInForeground() {
        return stats.getTotalTimeInForeground();
    }

    public long getTotalTimeVisible() {
        return stats.getTotalTimeVisible();
    }

    /**
     * Looks up mLaunchCount on every call; when the field is missing or cannot be read the result
     * is 0, which cannot be told apart from an app never launched. Only these two reflection
     * exceptions are caught.
     */
    public int getLaunchCount() {
        try {
            Field mLaunchCount = UsageStats.class.getDeclaredField("mLaunchCount");
            return (int) mLaunchCount.get(stats);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }
}
