package com.dortarix.timberlogprovider;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends every log line to system-update.log in the app's files dir, where a log provider
 * collects it.
 */
public class LogProviderReportingTree extends Timber.Tree {

    private static final String TAG = "LogProviderReportingTree";
    private static final String FILENAME = "system-update.log";

    private final File logFile;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LogProviderReportingTree(Context context) {
        this.logFile = new File(context.getApplicationContext().getFilesDir(), FILENAME);
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        StringBuilder line = new StringBuilder()
                .append(dateFormat.format(new Date()))
                .append(' ')
                .append(priorityChar(priority))
                .append('/')
                .append(tag)
                .append(": ")
                .append(message)
                .append('\n');
        if (t != null) {
            // Timber usually appends the trace to the message already; add it only when missing.
            String trace = Log.getStackTraceString(t);
            if (!trace.isEmpty() && (message == null || !message.contains(trace.trim()))) {
                line.append(trace).append('\n');
            }
        }

        File parent = logFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(line.toString());
        } catch (IOException e) {
            // Logging through Timber here would recurse into this tree.
            Log.e(TAG, "could not write " + logFile, e);
        }
    }

    private static char priorityChar(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            case Log.ASSERT:
                return 'A';
            default:
                return '?';
        }
    }
}
