package com.apptimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A change of the event log's message table: messages added and removed take effect together
 * on {@link #commit()}; a transaction closed without it changes nothing.
 */
class StorageTransaction extends StorageSession {
    private final List<JSONObject> added = new ArrayList<>();
    private boolean removed;

    StorageTransaction(StorageProvider provider) {
        super(provider);
    }

    /** Adds messages at the end of the table. */
    void insert(List<JSONObject> messages) {
        rows.addAll(messages);
        added.addAll(messages);
    }

    /** Removes the stored messages with the sequence numbers of the given ones. */
    void remove(List<JSONObject> messages) {
        Set<Long> sequences = new HashSet<>();
        for (JSONObject message : messages) {
            sequences.add(BuildFlags.getSequence(message));
        }
        for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) {
            if (sequences.contains(BuildFlags.getSequence(it.next()))) {
                it.remove();
                removed = true;
            }
        }
    }

    @Override
    void write() throws IOException {
        if (removed) {
            provider.save(rows);
        } else if (!added.isEmpty()) {
            provider.append(added);
        }
        added.clear();
        removed = false;
    }
}
