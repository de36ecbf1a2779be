package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));
    private final StorageProvider storage = new StorageProvider(sdk);
    private final HistoryStore history = new HistoryStore(sdk);
    private final Registrar registrar = new Registrar();

    /** The event log as the library wires it: its storage, queue, history and serial executor. */
    private SyncManager newLog() {
        return new SyncManager(storage, new AttributeFilter(), history, registrar, sdk,
                new EventQueue(storage), new SerialExecutor(Executors.newSingleThreadExecutor()));
    }

    /** Waits until the log's executor has handled every message given to it before. */
    private static void settle(SyncManager log) throws InterruptedException {
        log.reset();
        assertTrue(log.readyLatch.await(10, TimeUnit.SECONDS));
    }

    private static String kind(JSONObject row) {
        return row.getJSONObject(BuildFlags.PAYLOAD).getString(BuildFlags.KIND);
    }

    private static Map<String, Object> props(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static HttpURLConnection answer() throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T allocate(Class<T> type) throws Exception {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    // Job 1: what ExperimentManager2 tracks is stored in order, numbered and timed.
    @Test
    public void trackedEventsAreStoredWithIncreasingSequencesAndEventTimes() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("purchase", EventType.METRIC, props("value", 2.5));
        log.sendTrackEvent("user", props("plan", "pro"));
        log.sendUpdate(42L);
        log.sendBatch(Collections.singletonList(new AttributeMap(props("k", "v"))));
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(4, rows.size());
        long time = 0;
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i + 1, BuildFlags.getSequence(rows.get(i)));
            assertTrue(BuildFlags.getTimestamp(rows.get(i)) > time);
            time = BuildFlags.getTimestamp(rows.get(i));
        }
        JSONObject event = rows.get(0).getJSONObject(BuildFlags.PAYLOAD);
        assertEquals("purchase", event.getString("name"));
        assertEquals(2.5, event.getJSONObject("properties").getDouble("value"), 0);
        assertEquals("records", kind(rows.get(3)));
        assertEquals(4, log.pendingCount());
        assertEquals(4, history.getHistory().size());
        assertEquals("purchase", history.getHistory().get(0).get("name"));
    }

    @Test
    public void aClockGoneBackAMinuteLeavesATimeRangeAndOwnTimesAreKept() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("first", EventType.METRIC, props("n", 1));
        long now = System.currentTimeMillis();
        log.dispatchWithTimestamps(LogEventBuilder.create().setName("late")
                .setWallTime(now - 120000L).setElapsedTime(5L), DispatchMode.IMMEDIATE);
        log.dispatchWithTimestamps(LogEventBuilder.create().setName("next")
                .setWallTime(now - 119000L).setElapsedTime(6L), DispatchMode.IMMEDIATE);
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(4, rows.size());
        assertEquals("timeRange", kind(rows.get(1)));
        JSONObject range = rows.get(1).getJSONObject(BuildFlags.PAYLOAD);
        assertEquals(BuildFlags.getTimestamp(rows.get(0)) + 1, range.getLong("start"));
        assertEquals(now - 120000L, range.getLong("end"));
        // The message's own wall time is stamped, and a later one needs no marker.
        assertEquals(now - 119000L, rows.get(3).getLong(BuildFlags.WALL_TIME));
        assertEquals(now - 119000L, BuildFlags.getTimestamp(rows.get(3)));
    }

    @Test
    public void pastAThousandPendingTheOverflowMarkerIsWrittenAndTheRestDropped() throws Exception {
        SyncManager log = newLog();
        for (int i = 0; i < 1005; i++) {
            log.sendTrackEvent("n" + i, new HashMap<String, Object>());
        }
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(1001, rows.size());
        assertEquals(BuildFlags.OVERFLOW, rows.get(1000).getInt(BuildFlags.CODE));
        assertEquals(1000, rows.get(1000).getJSONObject(BuildFlags.PAYLOAD).getInt("limit"));
    }

    @Test
    public void attributeRecordsAreNotRecordedWhileNoActivityRuns() throws Exception {
        SyncManager log = newLog();
        List<AttributeMap> records = Collections.singletonList(new AttributeMap(props("k", "v")));
        log.sendFlush();
        log.sendBatch(records);
        log.sendSnapshot();
        log.sendBatch(records);
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(3, rows.size());
        assertEquals("stop", kind(rows.get(0)));
        assertEquals("start", kind(rows.get(1)));
        assertEquals("records", kind(rows.get(2)));
    }

    // Job 2: an upload's events are dropped, its answer recorded; the next start goes on numbering.
    @Test
    public void uploadedEventsAreDroppedAndTheNextStartContinuesTheSequence() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("a", EventType.METRIC, props("n", 1));
        log.sendLogEvent("b", EventType.TARGETED, props("n", 2));
        settle(log);
        List<JSONObject> sent = log.takePendingEvents();
        log.sendLogEvent("during", EventType.METRIC, props("n", 3));
        settle(log);

        log.handleUploadResponse(sent, answer());
        assertEquals(2, log.pendingCount());
        List<JSONObject> left = log.takePendingEvents();
        assertEquals(3, BuildFlags.getSequence(left.get(0)));
        JSONObject ack = left.get(1).getJSONObject(BuildFlags.PAYLOAD);
        assertEquals("response", ack.getString(BuildFlags.KIND));
        assertEquals(1, ack.getLong("firstSequence"));
        assertEquals(2, ack.getLong("lastSequence"));
        assertEquals(-1, ack.getLong("serverTime"));

        SyncManager next = newLog();
        assertEquals(2, next.pendingCount());
        next.sendLogEvent("c", EventType.METRIC, props("n", 4));
        settle(next);
        List<JSONObject> rows = next.takePendingEvents();
        assertEquals(5, BuildFlags.getSequence(rows.get(rows.size() - 1)));
    }

    @Test
    public void anEmptyUploadChangesNothing() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("a", EventType.METRIC, props("n", 1));
        settle(log);
        log.handleUploadResponse(new ArrayList<JSONObject>(), answer());
        assertEquals(1, log.pendingCount());
    }

    // Job 3: the first report of each error type reaches ExperimentManager2 once.
    public static class ReportListener extends ExperimentManager2 {
        List<String> names;

        ReportListener() {
            super(null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, false, false);
        }

        @Override
        public void trackAttributes(String name, Map<String, Object> attributes) {
            if (names == null) {
                names = new ArrayList<>();
            }
            names.add(name);
        }
    }

    @Test
    public void theFirstReportOfEachTypeReachesTheListenerOnce() throws Exception {
        EventRecorder recorder = sdk.getErrorReporter();
        recorder.report(ErrorType.STORAGE_ERROR, new ApiException("bad"));
        recorder.report(ErrorType.STORAGE_ERROR);
        recorder.report(ErrorType.CACHE_STATE, Collections.singletonMap("k", "v"));

        ReportListener listener = allocate(ReportListener.class);
        recorder.setListener(listener);
        Collections.sort(listener.names);
        assertEquals(java.util.Arrays.asList("cache_state", "storage_error"), listener.names);

        recorder.report(ErrorType.EMPTY_BODY);
        recorder.report(ErrorType.EMPTY_BODY);
        recorder.logEvent("tag", "message", "");
        assertEquals(4, listener.names.size());
        assertEquals("log_event", listener.names.get(3));
    }

    // Job 4: a screenshot that can't go out yet is kept for a retry; none without a session.
    @Test
    public void aScreenshotIsNotSentBeforeTheEditorIsConnected() throws Exception {
        ErrorTracker tracker = new ErrorTracker(sdk, allocate(WebSocketConnection.class));
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        tracker.captureSession = "session";
        new ScreenshotRetryTask(tracker, shot, new JSONArray()).run();
        assertEquals(0, tracker.shotIndex);
        assertNull(tracker.buildShotMessage(shot, null, 1, new JSONArray()));
    }
}
