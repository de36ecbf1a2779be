package com.apptimize;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's own storage, in two facets. {@link #getAccess()} is the event log's message
 * table: one JSON object a line in a file of the app's files directory (kept in memory when
 * persistence is off), read and changed in sessions that hold its lock. {@link #getStorage()}
 * is a key-value {@link Store} over SharedPreferences.
 */
class StorageProvider {
    private static final String TAG = StorageProvider.class.getSimpleName();

    private final ReentrantLock lock = new ReentrantLock();
    private final File table;
    private final Store store;
    private final List<JSONObject> memory = new ArrayList<>();

    StorageProvider(SdkContext context) {
        Context app = context.getContext();
        this.table = context.getConfig().isPersistenceEnabled()
                ? new File(app.getFilesDir(), "apptimize_events.jsonl") : null;
        this.store = new Store(app.getSharedPreferences("apptimize_settings", Context.MODE_PRIVATE));
    }

    /** The message table facet. */
    StorageProvider getAccess() {
        return this;
    }

    /** The key-value facet. */
    Store getStorage() {
        return store;
    }

    /** A read of the message table; it must be closed. */
    StorageSession openSession() {
        return new StorageSession(this);
    }

    /** A change of the message table, made on {@link StorageTransaction#commit()}; it must be closed. */
    StorageTransaction openTransaction() {
        return new StorageTransaction(this);
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    /** The stored messages, oldest first. Called under the lock. */
    List<JSONObject> load() {
        return table == null ? new ArrayList<>(memory) : readLines(table);
    }

    /** Adds messages at the end. Called under the lock. */
    void append(List<JSONObject> rows) throws IOException {
        if (table == null) {
            memory.addAll(rows);
        } else {
            writeLines(table, rows, true);
        }
    }

    /** Replaces all messages. Called under the lock. */
    void save(List<JSONObject> rows) throws IOException {
        if (table == null) {
            memory.clear();
            memory.addAll(rows);
        } else {
            writeLines(table, rows, false);
        }
    }

    /** Reads a JSON-lines file; a missing file is empty, a line that is not JSON is skipped. */
    static List<JSONObject> readLines(File file) {
        List<JSONObject> rows = new ArrayList<>();
        if (!file.exists()) {
            return rows;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    rows.add(new JSONObject(line));
                } catch (JSONException exception) {
                    Log2.logWarning(TAG, file.getName(), exception);
                }
            }
        } catch (IOException exception) {
            Log2.logError(TAG, file.getName(), exception);
        }
        return rows;
    }

    /**
     * Writes rows as JSON lines: appended to the file, or in place of it (through a temporary
     * file, so a failed write leaves the old file whole).
     */
    static void writeLines(File file, List<JSONObject> rows, boolean append) throws IOException {
        File target = append ? file : new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(target, append),
                StandardCharsets.UTF_8)) {
            for (JSONObject row : rows) {
                writer.write(row.toString());
                writer.write('\n');
            }
        }
        if (!append && !target.renameTo(file)) {
            throw new IOException(file.getName());
        }
    }
}
