/*
 * Saves at most one UpdateInfo by Java serialization in a fixed file under the app's cache
 * directory, so the last known update outlives the process. Instances hold only a Context, and
 * getInstance builds a new one on each call. All instances share the same file: put overwrites it,
 * get reads it back and delete removes it.
 */
package com.dortarix.systemupdate.helpers;

import android.content.Context;

import com.dortarix.systemupdate.models.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import timber.log.Timber;

public class UpdateCache {

    private static final String TAG = "UpdateCache";
    /**
     * get reads only this name, so renaming it leaves any file saved under the old name unread.
     */
    private static final String FILENAME = "otaupdater_v4.state";

    private final Context context;

    private UpdateCache(Context context) {
        this.context = context;
    }

    public static UpdateCache getInstance(Context context) {
        return new UpdateCache(context);
    }

    /**
     * Replaces the stored update. A write failure is only logged, and a later get then hits an
     * IOException on the partial file and returns null.
     */
    public void put(UpdateInfo update) {

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            File file = new File(context.getCacheDir(), FILENAME);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(update);
            oos.flush();
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Exception on saving instance state");
        } finally {
            try {
                // Closing oos also closes fos, so the second close acts on an already closed
                // stream.
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns null when no file exists, when the stored class cannot be loaded, or when the stream
     * cannot be read; each case is logged at its own level.
     */
    public UpdateInfo get() {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        UpdateInfo lastUpdate = null;

        try {
            File file = new File(context.getCacheDir(), FILENAME);
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            lastUpdate = (UpdateInfo) ois.readObject();
        } catch (ClassNotFoundException e) {
            Timber.tag(TAG).e(e, "Unable to load stored class");
        } catch (IllegalArgumentException e) {
            Timber.tag(TAG).d(e, "Unexpected state file format");
        } catch (FileNotFoundException e) {
            Timber.tag(TAG).i("No state info stored");
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Exception on loading state");
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }

        return lastUpdate;
    }

    public void delete() {
        File file = new File(context.getCacheDir(), FILENAME);
        if (file.exists()) {
            // The result of delete is not checked, so callers cannot tell whether the file was
            // removed.
            file.delete();
        }
    }

}
