package com.apptimize;

import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

/**
 * A message of the event log as built by a {@link MessageBuilder}: the row it is stored as, its
 * sequence number and code. Also holds opaque flags, which stay false.
 */
class BuildFlags {
    static boolean strictMode;
    static boolean debug;
    static boolean flag;
    static boolean enabled;

    /** Code of the marker written in place of a message when the log is full. */
    static final int OVERFLOW = 12;
    /** Code of the message after which attribute batches are not recorded. */
    static final int SUSPEND = 14;

    // Keys of a stored row
    static final String SEQUENCE = "sequence";
    static final String CODE = "code";
    static final String KIND = "kind";
    static final String EVENT_TIME = "eventTime";
    static final String WALL_TIME = "wallTime";
    static final String TIMESTAMP = "timestamp";
    static final String ELAPSED_TIME = "elapsedTime";
    static final String BOOT_OFFSET = "bootOffset";
    static final String DATA = "data";
    static final String PAYLOAD = "payload";

    final long sequence;
    private final JSONObject row;

    BuildFlags(JSONObject row) {
        this.row = row;
        this.sequence = row.getLong(SEQUENCE);
    }

    int getCode() {
        return row.getInt(CODE);
    }

    /** The kind of message. */
    String getName() {
        return getPayload().getString(KIND);
    }

    /** The device data the message was recorded with; it stays the same from message to message. */
    Map<String, Object> getData() {
        return getDeviceData(row);
    }

    /** What the message tells: its kind, event time and own fields. */
    JSONObject getPayload() {
        return row.getJSONObject(PAYLOAD);
    }

    /** The row the message is stored as. */
    JSONObject toJson() {
        return row;
    }

    static long getSequence(JSONObject row) {
        return row.getLong(SEQUENCE);
    }

    /** The event time of a stored message. */
    static long getTimestamp(JSONObject row) {
        return row.getLong(EVENT_TIME);
    }

    static Map<String, Object> getDeviceData(JSONObject row) {
        return JsonUtils.toStringMap(row.getJSONObject(DATA));
    }

    /** The data of the device every message is recorded with. */
    static JSONObject deviceData() {
        JSONObject data = new JSONObject();
        data.put("os", Build.VERSION.SDK_INT);
        data.put("release", String.valueOf(Build.VERSION.RELEASE));
        return data;
    }
}
