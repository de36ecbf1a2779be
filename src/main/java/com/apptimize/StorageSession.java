package com.apptimize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A read of the event log's message table. It holds the table's lock from its opening to
 * {@link #close()}, so what it reads stays as it is meanwhile.
 */
class StorageSession {
    private static final String TAG = StorageSession.class.getSimpleName();

    final StorageProvider provider;
    final List<JSONObject> rows;
    private boolean open = true;

    StorageSession(StorageProvider provider) {
        this.provider = provider;
        provider.lock();
        this.rows = provider.load();
    }

    /** The last stored message, or null when the table is empty. */
    JSONObject getJson() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    int count() {
        return rows.size();
    }

    /** All stored messages, oldest first. */
    List<JSONObject> readAll() {
        return new ArrayList<>(rows);
    }

    /** Ends the session's work, writing what it changed; a failed write throws. */
    void commit() {
        try {
            write();
        } catch (IOException exception) {
            Log2.logError(TAG, exception.getMessage(), exception);
            throw new UncheckedIOException(exception);
        }
    }

    /** Writes the session's changes; a read has none. */
    void write() throws IOException {
    }

    /** Releases the table. */
    void close() {
        if (open) {
            open = false;
            provider.unlock();
        }
    }
}
