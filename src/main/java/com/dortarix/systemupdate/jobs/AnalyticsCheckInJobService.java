/*
 * Schedules, cancels and runs a persisted periodic job whose work is
 * AnalyticsCheckInService.startCheckIn. Callers register the job with schedulePeriodic and remove
 * it with cancel, and the system then calls onStartJob once per period while any network is
 * available. Nothing is scheduled when the "send_stats" preference is false.
 */
package com.dortarix.systemupdate.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dortarix.systemupdate.services.AnalyticsCheckInService;

import timber.log.Timber;

public class AnalyticsCheckInJobService extends JobService {

    /**
     * Fixed ID shared by schedulePeriodic and cancel; scheduling again with it replaces the
     * pending job rather than adding a second one.
     */
    private static final int JOB_ID = 2;

    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    public static final long INTERVAL_ONE_DAY = 1000 * 60 * 60 * 24;

    public static void schedulePeriodic(Context context, long interval) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as true, so the job is scheduled until stats are turned off;
        // a false value only skips scheduling here and does not cancel a job already scheduled.
        if (preferences.getBoolean("send_stats", true)) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName componentName = new ComponentName(context, AnalyticsCheckInJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(interval)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }

    public static void cancel(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.tag("AnalyticsCheckInJob").d("onStartJob: running AnalyticsCheckInService.startCheckIn");
        AnalyticsCheckInService.startCheckIn(this);
        // Returning false tells JobScheduler the work is done when this returns, so the job does
        // not track whatever startCheckIn starts.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to retry the interrupted run; the periodic schedule itself
        // continues.
        return false;
    }
}
