/*
 * Schedules, cancels and runs a persisted periodic job whose only work is
 * DownloadService.startLocalCheck, and exposes the same check for callers that want it at once.
 * Job ID 1 keeps this job apart from the analytics job, which uses 2.
 */
package com.dortarix.systemupdate.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.dortarix.systemupdate.services.DownloadService;

import timber.log.Timber;

public class UpdateCheckJobService extends JobService {

    private static final int JOB_ID = 1;

    /**
     * 300,000 ms and 86,400,000 ms; both products fit in int before widening to long.
     */
    public static final long INTERVAL_5_MIN = 1000 * 60 * 5;
    public static final long INTERVAL_ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Runs the check directly in the caller, without going through JobScheduler or its network
     * constraint.
     */
    public static void startLocalCheck(Context context) {
        DownloadService.startLocalCheck(context, null);
    }

    /**
     * Unlike the analytics job there is no preference check, so every call schedules and replaces
     * any job already under JOB_ID; setPersisted keeps it across reboots.
     */
    public static void schedulePeriodic(Context context, long interval) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, UpdateCheckJobService.class);
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(interval)
                .setPersisted(true)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    public static void cancel(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.tag("UpdateCheckJobService").d("onStartJob: running DownloadService.startLocalCheck");
        DownloadService.startLocalCheck(this, null);
        // False marks the job finished on return, as in the analytics job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
