package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The history of what the event log recorded (each message's payload), which targeting reads
 * through {@link ExperimentManager#getHistory()}. It keeps the last {@link #MAX_ENTRIES}, in a
 * JSON-lines file of the app's files directory (in memory only when persistence is off).
 */
class HistoryStore {
    private static final String TAG = HistoryStore.class.getSimpleName();
    static final int MAX_ENTRIES = 1000;

    private final File file;
    private List<JSONObject> entries;

    HistoryStore(SdkContext context) {
        this.file = context.getConfig().isPersistenceEnabled()
                ? new File(context.getContext().getFilesDir(), "apptimize_history.jsonl") : null;
    }

    synchronized void write(JSONObject payload) {
        List<JSONObject> all = load();
        all.add(payload);
        boolean trimmed = all.size() > MAX_ENTRIES;
        if (trimmed) {
            all.subList(0, all.size() - MAX_ENTRIES).clear();
        }
        if (file == null) {
            return;
        }
        try {
            StorageProvider.writeLines(file, trimmed ? all : Collections.singletonList(payload), !trimmed);
        } catch (IOException exception) {
            Log2.logWarning(TAG, file.getName(), exception);
        }
    }

    /** The recorded payloads as maps, oldest first. */
    synchronized List<Map<String, Object>> getHistory() {
        List<Map<String, Object>> history = new ArrayList<>();
        for (JSONObject payload : load()) {
            Map<String, Object> entry = new HashMap<>();
            for (String key : (Iterable<String>) payload::keys) {
                entry.put(key, JsonUtils.unwrap(payload.get(key)));
            }
            history.add(entry);
        }
        return history;
    }

    private List<JSONObject> load() {
        if (entries == null) {
            entries = file == null ? new ArrayList<JSONObject>() : StorageProvider.readLines(file);
        }
        return entries;
    }
}
