package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the event log while it is built: its times and sequence number, which
 * {@link SyncManager} sets, and its own fields, which the subclass sets. {@link #build()}
 * takes a {@link BuildFlags} snapshot of it.
 *
 * @param <B> the builder's own type, which its setters return
 * @param <M> the type of message it builds
 */
abstract class MessageBuilder<B extends MessageBuilder<B, M>, M extends BuildFlags> extends BaseBuilder<B> {
    private static final String TAG = MessageBuilder.class.getSimpleName();

    private final int code;
    private final String kind;
    private final JSONObject fields = new JSONObject();

    private long sequence;
    private long wallTime;
    private long timestamp;
    private long eventTime;
    private long elapsedTime;
    private long bootOffset;

    /**
     * @param code the message's code (see {@link BuildFlags#getCode()})
     * @param kind the name the message is stored under
     */
    MessageBuilder(int code, String kind) {
        this.code = code;
        this.kind = kind;
    }

    B setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    /** The wall clock time (ms since the epoch) the message was made at. */
    B setWallTime(long wallTime) {
        this.wallTime = wallTime;
        return self();
    }

    /** The clock reading the message is stamped with, as {@link AttributeFilter#timestamp} gives it. */
    B setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    /** The message's place in time in the log: always after the message before it. */
    B setEventTime(long eventTime) {
        this.eventTime = eventTime;
        return self();
    }

    /** Milliseconds since the device's boot. */
    B setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return self();
    }

    /** Milliseconds from the epoch to the device's boot. */
    B setBootOffset(long bootOffset) {
        this.bootOffset = bootOffset;
        return self();
    }

    long getWallTime() {
        return wallTime;
    }

    long getElapsedTime() {
        return elapsedTime;
    }

    /** Sets one of the message's own fields (a map as a JSON object); a value JSON can't hold is left out. */
    final B put(String key, Object value) {
        try {
            fields.put(key, value instanceof Map ? JsonUtils.toJsonObject((Map<?, ?>) value) : value);
        } catch (JSONException exception) {
            Log2.logWarning(TAG, kind + " " + key, exception);
        }
        return self();
    }

    /** A snapshot of the message as it stands. */
    BuildFlags build() {
        JSONObject payload = new JSONObject(fields.toString());
        payload.put(BuildFlags.KIND, kind);
        payload.put(BuildFlags.EVENT_TIME, eventTime);

        JSONObject row = new JSONObject();
        row.put(BuildFlags.SEQUENCE, sequence);
        row.put(BuildFlags.CODE, code);
        row.put(BuildFlags.EVENT_TIME, eventTime);
        row.put(BuildFlags.WALL_TIME, wallTime);
        row.put(BuildFlags.TIMESTAMP, timestamp);
        row.put(BuildFlags.ELAPSED_TIME, elapsedTime);
        row.put(BuildFlags.BOOT_OFFSET, bootOffset);
        row.put(BuildFlags.DATA, BuildFlags.deviceData());
        row.put(BuildFlags.PAYLOAD, payload);
        return new BuildFlags(row);
    }
}
