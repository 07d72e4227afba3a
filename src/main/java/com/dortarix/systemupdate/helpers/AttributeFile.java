package com.dortarix.systemupdate.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * A key=value text file, one pair per line, in the app's files dir. Other apps read it to learn
 * the updater's state.
 */
public class AttributeFile {

    private static final String TAG = "AttributeFile";
    private static final String FILENAME = "attributes";

    private final File file;

    public AttributeFile(Context context) {
        this.file = new File(context.getFilesDir(), FILENAME);
    }

    /**
     * Sets one key and rewrites the file, keeping the other keys in their order. Writers on any
     * thread are serialized on the class.
     */
    public void setAttribute(String key, String value) {
        synchronized (AttributeFile.class) {
            Map<String, String> attributes = read();
            attributes.put(key, value);
            write(attributes);
            Timber.tag(TAG).d("setAttribute: %s=%s", key, value);
        }
    }

    private Map<String, String> read() {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (!file.exists()) {
            return attributes;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                if (index > 0) {
                    attributes.put(line.substring(0, index), line.substring(index + 1));
                }
            }
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "read: could not read %s", file);
        }
        return attributes;
    }

    private void write(Map<String, String> attributes) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "write: could not write %s", file);
        }
    }
}
