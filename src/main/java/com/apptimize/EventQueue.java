package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The event log's messages not written to storage yet. {@link #commit()} writes them in a
 * transaction of their own; {@link #attach} adds them to another, after whose commit
 * {@link #release()} drops them from the queue.
 */
class EventQueue {
    private final StorageProvider storage;
    private final List<BuildFlags> messages = new ArrayList<>();
    private int attached;

    EventQueue(StorageProvider storage) {
        this.storage = storage;
    }

    synchronized void store(BuildFlags message) {
        messages.add(message);
    }

    synchronized int size() {
        return messages.size();
    }

    /** Adds the queued messages to the transaction. */
    synchronized void attach(StorageTransaction transaction) {
        List<JSONObject> rows = new ArrayList<>();
        for (BuildFlags message : messages) {
            rows.add(message.toJson());
        }
        transaction.insert(rows);
        attached = rows.size();
    }

    /** Drops the messages last attached, once their transaction is committed. */
    synchronized void release() {
        messages.subList(0, attached).clear();
        attached = 0;
    }

    /** Writes the queued messages to storage. */
    synchronized void commit() {
        if (messages.isEmpty()) {
            return;
        }
        StorageTransaction transaction = storage.getAccess().openTransaction();
        try {
            attach(transaction);
            transaction.commit();
            release();
        } finally {
            transaction.close();
        }
    }

    /** Writes what is left in the queue when the log stops. */
    synchronized void flush() {
        commit();
    }
}
