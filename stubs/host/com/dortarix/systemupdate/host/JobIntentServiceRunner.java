package com.dortarix.systemupdate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a JobIntentService the way JobScheduler does on API 26+: create the service, bind it (JobIntentService
 * returns its JobServiceEngine binder), call IJobService.startJob() with JobParameters whose (fake) IJobCallback
 * hands out the enqueued JobWorkItems; JobIntentService then calls onHandleWork() on its background thread.
 * Uses hidden SDK-35 APIs (IJobService, IJobCallback, the 13-arg JobParameters constructor) from android-all.
 */
final class JobIntentServiceRunner {
  private JobIntentServiceRunner() {}

  static <T extends JobIntentService> T run(Class<T> serviceClass, int jobId, List<JobWorkItem> work)
      throws Exception {
    ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
    IBinder engine = controller.get().onBind(new Intent());

    Deque<JobWorkItem> queue = new ArrayDeque<>(work);
    CountDownLatch drained = new CountDownLatch(1);
    Binder callbackBinder = new Binder();
    IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
        new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "dequeueWork":
              synchronized (queue) {
                JobWorkItem next = queue.poll();
                if (next == null) drained.countDown();
                return next;
              }
            case "completeWork": return true;
            case "asBinder": return callbackBinder;
            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
    callbackBinder.attachInterface(callback, IJobCallback.class.getName());

    JobParameters params = new JobParameters(callbackBinder, /* namespace */ null, jobId,
        new PersistableBundle(), new Bundle(), /* clipData */ null, 0, false, false, false, null, null, null);
    IJobService.Stub.asInterface(engine).startJob(params); // posts MSG_EXECUTE_JOB to the main looper
    shadowOf(Looper.getMainLooper()).idle();               // -> onStartJob -> background CommandProcessor
    // dequeueWork() returning null means every onHandleWork() has returned
    if (!drained.await(10, TimeUnit.SECONDS)) throw new AssertionError("work was not dequeued");
    controller.destroy();
    return controller.get();
  }
}
