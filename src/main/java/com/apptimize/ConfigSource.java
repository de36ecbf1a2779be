package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A JSON document kept in a file of its own: a stored configuration record.
 */
public class ConfigSource {
    private static final String TAG = ConfigSource.class.getSimpleName();

    private final File file;

    public ConfigSource(File file) {
        this.file = file;
    }

    /** The stored document, or null when there is none or it cannot be read. */
    public synchronized JSONObject load() {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log2.forceWarning(TAG, file.getName(), e);
            return null;
        }
    }

    /** Replaces the stored document; it is written to a new file first, so a failed write keeps the old one. */
    public synchronized void save(JSONObject json) {
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log2.forceWarning(TAG, file.getName(), e);
            return;
        }
        if (!temp.renameTo(file)) {
            Log2.forceWarning(TAG, file.getName());
        }
    }

    public synchronized void clear() {
        file.delete();
    }
}
