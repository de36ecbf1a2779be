/*
 * Keeps the sequence numbers, event times and pending-message count for outgoing SDK messages. The
 * constructor restores them from the last stored message, so numbering and event times continue
 * across restarts. The send methods build specific messages, dispatch stamps them with wall,
 * elapsed and clock times, and enqueueRequest hands them to the serial executor. Record assigns
 * the next sequence, caps the backlog at 1000 with an overflow marker, stores the message in the
 * event queue and the history, and commits at once for IMMEDIATE. After an upload,
 * handleUploadResponse removes the sent messages in one transaction, queues a response message and
 * recounts what is pending.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    private final static String logTag = SyncManager.class.getSimpleName();

    // Encoded strings, decoded when the class is loaded
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Each character is XORed with a mask chosen by its index modulo 5, so the five masks repeat
     * every five characters; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private final HistoryStore history;
    private final StorageProvider storage;
    private final AttributeFilter timeSource;
    private final EventQueue queue;
    private final SerialExecutor executor;

    final SdkContext context;

    // The offset in milliseconds between the Unix epoch and the last device boot. Used with
    // SystemClock.elapsedRealtime() (the milliseconds since boot) to get the wall clock time
    // of an event.
    private static final long bootTimeOffset = System.currentTimeMillis()
            - SystemClock.elapsedRealtime();

    /**
     * This is the last event time handed out, in milliseconds since the epoch. Event times move
     * forward from it, except when a time range resets it to an earlier wall time.
     */
    private long lastEventTime;
    /**
     * This is the last sequence assigned; the next message gets this plus one.
     */
    private long sequenceNumber;
    /**
     * This is the sequence this instance started from, sent with sync-failure reports.
     */
    private long initialSequence;
    /**
     * This counts messages believed stored or queued. Record stops storing once it passes 1000,
     * and handleUploadResponse recounts it from storage plus queue.
     */
    private int pendingCount;
    /**
     * Every enqueueRequest overwrites this from the built request's code, and sendBatch reads it.
     */
    private boolean batchesSuspended = false;
    /**
     * Once stop sets this, record, dispatch, dispatchWithTimestamps and recordTimeRange return
     * without queueing anything.
     */
    private volatile boolean stopped = false;

    /**
     * Holds the device data of the last stored message, which checkDeviceData compares with each
     * new one; it is null until restored or first recorded.
     */
    private Map<String, Object> deviceData;

    /**
     * Counted down by signalReady; reset swaps in a fresh latch, so later waiters block until the
     * next signalReady.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    /**
     * Built in the constructor; it stays null when the method lookup there throws
     * NoSuchMethodException.
     */
    CounterReporter scheduler;

    // -----------------------------------------------------------------------------------------
    // Lifecycle and Scheduling
    // -----------------------------------------------------------------------------------------

    public SyncManager(StorageProvider provider, AttributeFilter converter,
                       HistoryStore history, Registrar registrar, SdkContext context,
                       EventQueue queue, SerialExecutor executor) {
        this.storage = provider;
        this.timeSource = converter;
        this.history = history;
        this.sequenceNumber = 0;
        this.lastEventTime = 0;
        this.pendingCount = 0;
        this.context = context;
        this.queue = queue;
        this.executor = executor;

        try {
            this.scheduler = new ReporterBuilder(this).withMethod(strings[12],
                    SyncManager.class.getDeclaredMethod("", MessageBuilder.class, DispatchMode.class))
                    .build(context.getDispatcher());
        } catch (NoSuchMethodException exception) {
            Log2.forceError(logTag, strings[14], exception);
        }

        // The counters are restored from the last stored message; with nothing stored they stay at
        // zero and deviceData stays null.
        StorageSession session = provider.getAccess().openSession();

        try {
            JSONObject last = session.getJson();
            int count = session.count();
            session.commit();

            if (last != null) {
                this.sequenceNumber = BuildFlags.getSequence(last);
                this.lastEventTime = BuildFlags.getTimestamp(last);
                this.deviceData = Collections.unmodifiableMap(new HashMap<>(
                        BuildFlags.getDeviceData(last)));
                this.pendingCount = count;
            }
        } catch (JSONException exception) {
            // The error is only logged, and construction goes on with whatever fields were
            // restored before the failure.
            Log2.forceError(logTag, strings[13], exception);
        } finally {
            session.close();
        }

        // This is taken after restoring, so it holds the restored sequence rather than zero.
        this.initialSequence = this.sequenceNumber;

        // Registration comes last, once all state is set up.
        registrar.register(this);
    }

    /**
     * Taking the lock lets a record or dispatch already in progress finish first; later calls see
     * the flag and return.
     */
    public synchronized void stop() {
        stopped = true;
        queue.flush();
    }

    public void reset() {
        readyLatch = new CountDownLatch(1);
        executor.execute(new SignalTask(this));
    }

    public void signalReady() {
        readyLatch.countDown();
    }

    // -----------------------------------------------------------------------------------------
    // High-Level Event Dispatch
    // -----------------------------------------------------------------------------------------

    /**
     * Assigns a sequence to a request, queues it and writes its payload to the history.
     * @param request the request to record
     * @param status how the request is dispatched
     */
    final synchronized void record(MessageBuilder<?, ?> request, DispatchMode status) {
        if (stopped) {
            return;
        }

        context.getDispatcher().assertOwner();

        BuildFlags response;
        int code;

        // The sequence is assigned before building, so the built message carries it. The counter
        // still advances if the message is dropped below.
        assignSequence(request);
        response = request.build();
        code = response.getCode();

        // After assignSequence the counter equals the number just given, so a larger built
        // sequence means the counters disagree. That case is reported as SYNC_FAILURE with the
        // starting, current, pending and built sequences, then logged.
        if (sequenceNumber < response.sequence) {
            Map<String, Object> details = new HashMap<>();

            details.put(strings[2], strings[1]);
            details.put(strings[8], initialSequence);
            details.put(strings[6], sequenceNumber);
            details.put(strings[4], pendingCount);
            details.put(strings[3], response.sequence);

            context.getErrorReporter().report(ErrorType.SYNC_FAILURE, details);

            Log2.logError(logTag, strings[5] + details);
        }

        // With exactly 1000 pending, the message is replaced by an overflow marker, which takes a
        // further sequence, and is stored, making 1001. After that, every record is dropped with a
        // warning until handleUploadResponse lowers pendingCount. A message already coded OVERFLOW
        // at 1000 is stored as it is.
        if (pendingCount == 1000 && code != BuildFlags.OVERFLOW) {
            response = buildOverflow(pendingCount);
        } else if (pendingCount > 1000) {
            Log2.forceWarning(logTag, strings[0]);

            return;
        }

        // This runs before deviceData is updated at the end, so the check sees the previous
        // message's data.
        checkDeviceData(response);
        queue.store(response);

        try {
            this.history.write(response.getPayload());
        } catch (JSONException exception) {
            // A failed history write is only logged; the message stays queued and counted.
            Log2.logWarning(logTag, strings[7], exception);
        }

        pendingCount += 1;
        deviceData = response.getData();

        // BATCH leaves the queue uncommitted until a later commit, such as the one in
        // takePendingEvents.
        if (status == DispatchMode.IMMEDIATE) {
            queue.commit();
        }
    }

    protected synchronized void enqueueRequest(MessageBuilder<?, ?> request, DispatchMode mode) {
        BuildFlags flags = request.build();

        // The request is built here only to read its code. Since every call overwrites the flag,
        // any request that is not SUSPEND clears it.
        batchesSuspended = flags.getCode() == BuildFlags.SUSPEND;

        Checks.check(request);

        executor.execute(new EnqueueTask(this, request, mode));
    }

    private synchronized void checkDeviceData(BuildFlags response) {
        context.getDispatcher().assertOwner();

        // A mismatch is only logged locally, and nothing is blocked. The message named by
        // strings[10] and sequence 1 are exempt.
        if (deviceData != null
                && !ValueComparer.mapsEqual(response.getData(), deviceData)
                && !response.getName().equals(strings[10])
                && response.sequence != 1) {
            Log2.logErrorLocal(logTag, strings[9]);
        }
    }

    /**
     * sendLogEvent, sendEnrollment, sendStop, sendEnrolled and sendRemoval dispatch IMMEDIATE;
     * sendTrackEvent, sendStart and sendBatch use BATCH.
     */
    protected synchronized void sendLogEvent(String name, EventType type,
                                             Map<String, Object> properties) {
        LogEventBuilder builder = LogEventBuilder.create().setName(name).setType(type)
                .setProperties(properties);

        dispatch(builder, DispatchMode.IMMEDIATE);
    }

    protected synchronized void sendTrackEvent(String name, Map<String, Object> properties) {
        TrackEventBuilder builder = TrackEventBuilder.create().setName(name)
                .setProperties(properties);

        dispatch(builder, DispatchMode.BATCH);
    }

    protected synchronized void sendEnrollment(long experimentId) {
        EnrollmentBuilder builder = EnrollmentBuilder.create().setExperimentId(experimentId);

        dispatch(builder, DispatchMode.IMMEDIATE);
    }

    protected synchronized void sendStart() {
        StartBuilder builder = StartBuilder.create();

        dispatch(builder, DispatchMode.BATCH);
    }

    protected synchronized void sendStop() {
        StopBuilder builder = StopBuilder.create();

        dispatch(builder, DispatchMode.IMMEDIATE);
    }

    protected synchronized void sendEnrolled(int releaseHash, Set<Long> sequences) {
        EnrolledBuilder builder = EnrolledBuilder.create().setReleaseHash(releaseHash)
                .setSequences(sequences);

        dispatch(builder, DispatchMode.IMMEDIATE);
    }

    // -----------------------------------------------------------------------------------------
    // Low-Level Event Dispatch
    // -----------------------------------------------------------------------------------------

    /**
     * Queues a time range from the last event time up to the given wall time.
     * @param wallTime the milliseconds since the Unix epoch
     * @param elapsedTime the milliseconds since the last boot
     */
    private synchronized void recordTimeRange(long wallTime, long elapsedTime) {
        if (stopped) {
            return;
        }

        TimeRangeBuilder range = TimeRangeBuilder.create();
        // The range runs from just after the previous event time to the new wall time, and then
        // lastEventTime drops to wallTime. Example: lastEventTime 200000 and wallTime 100000 give
        // start 200001 and end 100000, and later events count up from 100000.
        long start = lastEventTime + 1;

        range.setEventTime(wallTime);
        lastEventTime = wallTime;

        range.setElapsedTime(elapsedTime);
        range.setBootOffset(bootTimeOffset);
        assignClockTime(range);

        range.setStart(start).setEnd(wallTime);

        enqueueRequest(range, DispatchMode.BATCH);
    }

    /**
     * Builds the overflow marker for the given number of pending messages.
     * @param max the number of pending messages
     */
    private synchronized BuildFlags buildOverflow(int max) {
        context.getDispatcher().assertOwner();

        OverflowBuilder overflowMarker = OverflowBuilder.create();

        // The marker gets the current times and its own sequence; limit records how many messages
        // were pending.
        stampTimes(overflowMarker);
        assignSequence(overflowMarker);

        return overflowMarker.limit(max).build();
    }

    /**
     * Builds a request holding the server time and the sequence range of the sent messages;
     * null when none were sent.
     */
    private synchronized BuildFlags buildResponse(List<JSONObject> messages,
                                                  HttpURLConnection connection) {
        context.getDispatcher().assertOwner();

        if (messages.isEmpty()) {
            return null;
        }

        BuildFlags flags;
        long tail = -1L;
        long head = -1L;

        // The first and last sent messages give the sequence range, and each end stays -1 when its
        // sequence can't be read. Example: sent sequences 5 to 9 give head 5 and tail 9.
        try {
            head = BuildFlags.getSequence(messages.get(0));
        } catch (JSONException exception) {
            Log2.forceError(logTag, strings[28], exception);
        }

        try {
            tail = BuildFlags.getSequence(messages.get(messages.size() - 1));
        } catch (JSONException exception) {
            Log2.forceError(logTag, strings[23], exception);
        }

        long wallTime = -1L;
        // Server time is parsed from a response header with a SimpleDateFormat pattern; it stays
        // -1 when the header is absent or unparsable.
        String timeStamp = connection.getHeaderField(strings[22]);

        if (timeStamp != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(strings[18]);
                wallTime = formatter.parse(timeStamp).getTime();
            } catch (ParseException exception) {
                Log2.logError(logTag, strings[29] + timeStamp, exception);
                if (BuildFlags.strictMode) {
                    Log2.logInfo(logTag, strings[26]);
                }
            }
        } else {
            Log2.logInfo(logTag, strings[26]);
        }

        ResponseBuilder responder = ResponseBuilder.create();
        stampTimes(responder);
        // The response takes the next sequence, which should be above every sent one.
        assignSequence(responder);

        flags = responder.setServerTime(wallTime).setFirstSequence(head).setLastSequence(tail)
                .build();

        // Example: with tail 9, a response sequence of 9 or lower is reported as SYNC_FAILURE.
        if (tail >= flags.sequence) {
            Map<String, Object> details = new HashMap<>();

            details.put(strings[20], strings[30]);
            details.put(strings[25], initialSequence);
            details.put(strings[27], sequenceNumber);
            details.put(strings[21], pendingCount);
            details.put(strings[19], flags.sequence);

            context.getErrorReporter().report(ErrorType.SYNC_FAILURE, details);

            Log2.logError(logTag, strings[24] + details);
        }

        return flags;
    }

    protected synchronized void sendRemoval(Set<Long> sequences) {
        RemovalBuilder builder = RemovalBuilder.create().setSequences(sequences)
                .setTime(timeSource.timestamp(context.getClock().now()));

        dispatch(builder, DispatchMode.IMMEDIATE);
    }

    protected synchronized void sendBatch(List<AttributeMap> attributes) {
        // While suspended, batches are dropped with a debug log, except in strict mode, where they
        // still go out.
        if (batchesSuspended) {
            Log2.logDebug(logTag, strings[11]);
            if (!BuildFlags.strictMode) {
                return;
            }
        }

        AttributeBatchBuilder builder = AttributeBatchBuilder.create()
                .setAttributes(attributes);

        dispatch(builder, DispatchMode.BATCH);
    }

    protected synchronized void onBatch(List<AttributeMap> attributes) {
    }

    /**
     * Stamps a request with the current time and queues it.
     * @param request the request to send
     * @param status how the request is dispatched
     */
    protected synchronized void dispatch(MessageBuilder<?, ?> request, DispatchMode status) {
        if (stopped) {
            return;
        }

        // Stamps with the current clocks; dispatchWithTimestamps instead keeps the wall and
        // elapsed times the builder already holds.
        stampTimes(request);
        enqueueRequest(request, status);
    }

    /**
     * Stamps a request with its own wall and elapsed times and queues it.
     * @param message the request to send
     * @param status how the request is dispatched
     */
    protected synchronized void dispatchWithTimestamps(MessageBuilder<?, ?> message, DispatchMode status) {
        if (stopped) {
            return;
        }

        stampEvent(message, message.getWallTime(), message.getElapsedTime());
        enqueueRequest(message, status);
    }

    private synchronized void stampTimes(MessageBuilder<?, ?> request) {
        stampEvent(request, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampEvent(MessageBuilder<?, ?> request, long wallTime, long elapsedTime) {
        assignTimestamps(request, wallTime, elapsedTime);
        assignClockTime(request);
    }

    /**
     * Assigns timestamps to a request.
     * @param request the request to send out
     * @param wallTime the milliseconds since the Unix epoch
     * @param elapsedTime the milliseconds since the last boot
     */
    private synchronized void assignTimestamps(MessageBuilder<?, ?> request, long wallTime, long elapsedTime) {
        // A wall time a minute or more behind the last event time is recorded as a time range
        if (wallTime <= lastEventTime - 60000L) {
            // The range is queued before this request. Example: lastEventTime 100000 and wallTime
            // 30000 queue a range that sets lastEventTime to 30000, so this request gets event
            // time 30001.
            recordTimeRange(wallTime, elapsedTime);
        }

        request.setWallTime(wallTime);

        // Event times always increase
        if (wallTime > lastEventTime) {
            request.setEventTime(wallTime);
            lastEventTime = wallTime;

            if (BuildFlags.strictMode) {
                request.setEventTime(lastEventTime + 1);
                lastEventTime += 1;
            }
        } else {
            request.setEventTime(lastEventTime + 1);
            lastEventTime += 1;
        }

        request.setElapsedTime(elapsedTime);
        request.setBootOffset(bootTimeOffset);
    }

    /**
     * Assigns the current time to a request.
     * @param request the request to send out
     */
    private synchronized void assignClockTime(MessageBuilder<?, ?> request) {
        request.setTimestamp(timeSource.timestamp(context.getClock().now()));
    }

    /**
     * Assigns the next sequence number to a request.
     * @param request the request to send out
     */
    private synchronized void assignSequence(MessageBuilder<?, ?> request) {
        // On a fresh store the counter starts at 0, so the first message gets sequence 1.
        request.setSequence(sequenceNumber + 1);
        sequenceNumber += 1;
    }

    /**
     * Commits the queue and reads all stored messages.
     * @return a list of JSON objects kept by the database
     */
    protected synchronized List<JSONObject> takePendingEvents() {
        context.getDispatcher().assertOwner();

        queue.commit();

        StorageSession session = storage.getAccess().openSession();

        List<JSONObject> entities = new ArrayList<>();

        // If readAll throws, the session is still closed and the exception propagates, so the
        // initial empty list is not returned.
        try {
            entities = session.readAll();
            session.commit();
        } finally {
            session.close();
        }

        return entities;
    }

    protected synchronized boolean hasPending() {
        // Outside the service process this returns false without opening storage.
        if (!context.getDispatcher().isServiceProcess()) {
            return false;
        }

        return (pendingCount() != 0);
    }

    /**
     * Unlike the pendingCount field, this counts afresh: the stored messages read in a committed
     * session plus the queue's size.
     */
    protected synchronized int pendingCount() {
        context.getDispatcher().assertOwner();

        int count;

        StorageSession session = storage.getAccess().openSession();

        try {
            count = session.count();
            session.commit();
        } finally {
            session.close();
        }

        // Messages can be in both
        // the database and the queue
        return count + queue.size();
    }

    protected synchronized void handleUploadResponse(List<JSONObject> sent,
                                                     HttpURLConnection connection) {
        boolean oldStrict = BuildFlags.strictMode;
        context.getDispatcher().assertOwner();

        // The response is built before the transaction opens, so it uses up a sequence even if the
        // transaction fails.
        BuildFlags response = buildResponse(sent, connection);
        boolean committed = false;

        int size;

        StorageTransaction session = storage.getAccess().openTransaction();

        try {
            session.remove(sent);
            // Example: pendingCount 1010 with 20 sent expects a size of 990; any other size is
            // only logged.
            size = session.count() + queue.size();

            // The remaining messages plus the sent ones
            // should match the pending count
            if (size + sent.size() != pendingCount) {
                Log2.logWarning(logTag, strings[15] + size
                        + strings[16] + sent.size() + strings[17] + pendingCount);
            }

            // This is the same cap as in record. Exactly 1000 remaining swaps the response for an
            // overflow marker, and more than 1000 drops it. A null response from an empty sent
            // list is also skipped.
            if (size == 1000) {
                response = buildOverflow(size);
            } else if (size > 1000) {
                response = null;
            }

            if (response != null) {
                checkDeviceData(response);

                queue.store(response);
                deviceData = response.getData();
            }

            queue.attach(session);

            session.commit();
            committed = true;
        } finally {
            session.close();

            // The queue is released only after a successful commit, but pendingCount is recounted
            // from storage and queue even when the transaction failed.
            if (committed) {
                queue.release();
            }

            pendingCount = pendingCount();
        }

        if (Log2.sequence != 0) {
            BuildFlags.strictMode = oldStrict;
        }
    }
}
