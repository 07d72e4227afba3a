package com.dortarix.systemupdate.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's ShadowJobSchedulerImpl.enqueue() keeps the JobInfo but drops the JobWorkItem; keep it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
  private static final Map<Integer, List<JobWorkItem>> WORK = new ConcurrentHashMap<>();

  @Implementation
  @Override
  public int enqueue(JobInfo job, JobWorkItem work) {
    WORK.computeIfAbsent(job.getId(), id -> new CopyOnWriteArrayList<>()).add(work);
    return super.enqueue(job, work);
  }

  /**
   * Work waits here until taken, rather than reaching the service as on a device; none gives an
   * empty list.
   */
  public static List<JobWorkItem> takeWork(int jobId) {
    List<JobWorkItem> w = WORK.remove(jobId);
    return w == null ? new ArrayList<>() : new ArrayList<>(w);
  }

  @Resetter
  public static void reset() {
    WORK.clear();
  }
}
