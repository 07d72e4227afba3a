/*
 * Installs a local update package named by the "file" extra or passed to triggerUpdate. The work
 * runs on a new background thread, while a progress dialog event is posted on the caller's thread.
 * The thread checks that the file exists and copies it to where the update path needs it. It then
 * waits and calls UpdateUtils.triggerUpdate. Each failure is reported as an ErrorDialogEvent
 * posted through a handler on the main looper.
 */
package com.dortarix.systemupdate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.events.ErrorDialogEvent;
import com.dortarix.systemupdate.events.ProgressDialogEvent;
import com.dortarix.systemupdate.helpers.FileUtils;
import com.dortarix.systemupdate.helpers.UpdateUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class LocalFileInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalFileInstall";
    /**
     * Bound to the main looper so the background thread can post EventBus events from the main
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra("file");
        if (fileName == null) {
            Timber.tag(TAG).e( "Invalid intent extra for file" );
            return;
        }
        startUpdate(context, fileName);
    }

    private static void startUpdate(Context context, String fileName) {
        new Thread(() -> {
            SystemClock.sleep(500);
            File file = new File(fileName);
            if (!file.exists()) {
                Timber.tag(TAG).e("File \"" + file + "\" doesn't exist!");
                // A separate local is needed because file is reassigned further on, so the lambda
                // cannot capture it directly.
                File missingFile = file;
                handler.post(() -> EventBus.getDefault().post(new ErrorDialogEvent(context.getString(R.string.install_intent_file_not_found, missingFile))));
                return;
            }

            if (UpdateUtils.isAbUpdateSupported()) {
                // When the engine cannot use the file where it lies, the package is copied to
                // "update.zip" in the OTA data folder and the copy is installed instead.
                if (UpdateUtils.canAbUpdateInPlace()) {
                    Timber.tag(TAG).d( "File \"" + file + "\" used in place for UpdateEngine");
                } else {
                    File copy = new File(FileUtils.getOtaDataFolder(), "update.zip");
                    Timber.tag(TAG).d( "File \"" + file + "\" copied to " + copy);

                    try {
                        FileUtils.copyFile(file, copy);
                        file = copy;
                    } catch (IOException e) {
                        e.printStackTrace();
                        File sourceFile = file;
                        handler.post(() -> EventBus.getDefault().post(new ErrorDialogEvent(context.getString(R.string.install_intent_copy_failed, sourceFile, e.getMessage()))));
                        return;
                    }
                }
            } else {
                File dir = FileUtils.getTargetUpdateFolder(context);
                // Non-A/B installs need the package under the target update folder; a file
                // elsewhere is copied there as "update.zip", after creating the folder.
                if (!file.getPath().startsWith(dir.getPath())) {
                    Timber.tag(TAG).i( "File \"" + file + "\" in not in expected folder \"" + dir + "\"" );
                    dir.mkdirs();

                    File copy = new File(dir, "update.zip");
                    try {
                        FileUtils.copyFile(file, copy);
                        file = copy;
                    } catch (IOException e) {
                        e.printStackTrace();
                        File sourceFile = file;
                        handler.post(() -> EventBus.getDefault().post(new ErrorDialogEvent(context.getString(R.string.install_intent_copy_failed, sourceFile, e.getMessage()))));
                        return;
                    }
                }
            }
            SystemClock.sleep(2000);

            Timber.tag(TAG).i("Install now: %s", file);
            // The callback dismisses the progress dialog and shows msg, three line breaks and the
            // throwable's stack trace, which is empty when th is null.
            UpdateUtils.triggerUpdate(context, file, false, (msg, th)
                    -> handler.post(() -> {
                        EventBus.getDefault().post(ProgressDialogEvent.dismiss());

                        StringWriter sw = new StringWriter();
                        if ( th != null ) {
                            th.printStackTrace(new PrintWriter(sw));
                        }
                        EventBus.getDefault().post(new ErrorDialogEvent(msg + "\n\n\n" + sw.toString()));
                    }));
        }).start();
        // Posted on the calling thread right after the worker starts; the worker sleeps 500 ms
        // before it posts any event.
        EventBus.getDefault().post(new ProgressDialogEvent(true));
    }

    /**
     * Passes the file's path into the same flow a received broadcast uses.
     */
    public static void triggerUpdate(Context context, File file) {
        startUpdate(context, file.getPath());
    }
}
