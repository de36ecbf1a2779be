/*
 * Tests the event log as the library assembles it: SyncManager over real storage, history, an
 * EventQueue and a single-thread serial executor. Sends are handled on that executor, so each test
 * calls settle before reading rows with takePendingEvents. The tests cover sequence numbering and
 * timestamps, the marker written when the clock goes back, the 1000-row cap, attribute records
 * while stopped, and upload acknowledgements that later logs keep numbering after. Two further
 * tests start the whole library: one checks the error reporter's once-per-type reports, the other
 * the screenshot retry over an editor WebSocketConnection.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));
    /**
     * storage and history are per-test fields, so a second log built with newLog in the same test
     * reads what the first one stored.
     */
    private final StorageProvider storage = new StorageProvider(sdk);
    private final HistoryStore history = new HistoryStore(sdk);
    private final Registrar registrar = new Registrar();

    /** The event log as the library wires it: its storage, queue, history and serial executor. */
    private SyncManager newLog() {
        // Each call builds a new queue and executor over the same storage and history.
        return new SyncManager(storage, new AttributeFilter(), history, registrar, sdk,
                new EventQueue(storage), new SerialExecutor(Executors.newSingleThreadExecutor()));
    }

    /** Waits until the log's executor has handled every message given to it before. */
    private static void settle(SyncManager log) throws InterruptedException {
        // The test relies on reset being handled after every earlier message. The 10 s bound makes
        // a stuck executor fail the test instead of hanging it.
        log.reset();
        assertTrue(log.readyLatch.await(10, TimeUnit.SECONDS));
    }

    private static String kind(JSONObject row) {
        // A row's kind sits inside its payload object, not at the row's top level.
        return row.getJSONObject(BuildFlags.PAYLOAD).getString(BuildFlags.KIND);
    }

    private static Map<String, Object> props(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static HttpURLConnection answer() throws Exception {
        // This connection does nothing on connect or disconnect, so no network is used. The upload
        // test expects a serverTime of -1 when the log reads it.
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

    // What ExperimentManager tracks is stored in order, numbered and timed.
    @Test
    public void trackedEventsAreStoredWithIncreasingSequencesAndEventTimes() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("purchase", EventType.METRIC, props("value", 2.5));
        log.sendTrackEvent("user", props("plan", "pro"));
        log.sendEnrollment(42L);
        log.sendBatch(Collections.singletonList(new AttributeMap(props("k", "v"))));
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        // One row for each of the four sends, including the batch.
        assertEquals(4, rows.size());
        long time = 0;
        // Sequences start at 1 and go up by one. Timestamps must rise strictly even when sends
        // fall in the same millisecond.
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
        // History records every row as well, in the same order.
        assertEquals(4, history.getHistory().size());
        assertEquals("purchase", history.getHistory().get(0).get("name"));
    }

    @Test
    public void aClockGoneBackAMinuteLeavesATimeRangeAndOwnTimesAreKept() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("first", EventType.METRIC, props("n", 1));
        long now = System.currentTimeMillis();
        // A wall time two minutes back means the clock went back more than a minute, so a
        // timeRange marker row goes in before "late".
        log.dispatchWithTimestamps(LogEventBuilder.create().setName("late")
                .setWallTime(now - 120000L).setElapsedTime(5L), DispatchMode.IMMEDIATE);
        log.dispatchWithTimestamps(LogEventBuilder.create().setName("next")
                .setWallTime(now - 119000L).setElapsedTime(6L), DispatchMode.IMMEDIATE);
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(4, rows.size());
        assertEquals("timeRange", kind(rows.get(1)));
        JSONObject range = rows.get(1).getJSONObject(BuildFlags.PAYLOAD);
        // The range runs from one past the previous row's timestamp to the late wall time; with
        // "first" at T, that is T+1 to now-120000.
        assertEquals(BuildFlags.getTimestamp(rows.get(0)) + 1, range.getLong("start"));
        assertEquals(now - 120000L, range.getLong("end"));
        // The message's own wall time is stamped, and a later one needs no marker.
        assertEquals(now - 119000L, rows.get(3).getLong(BuildFlags.WALL_TIME));
        // "next" is later than "late", so it gets no marker. The four rows are therefore first,
        // marker, late and next.
        assertEquals(now - 119000L, BuildFlags.getTimestamp(rows.get(3)));
    }

    @Test
    public void pastAThousandPendingTheOverflowMarkerIsWrittenAndTheRestDropped() throws Exception {
        SyncManager log = newLog();
        // 1005 sends against a 1000-row limit.
        for (int i = 0; i < 1005; i++) {
            log.sendTrackEvent("n" + i, new HashMap<String, Object>());
        }
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        // 1000 events are kept, plus one overflow marker at index 1000; the last five sends are
        // dropped.
        assertEquals(1001, rows.size());
        assertEquals(BuildFlags.OVERFLOW, rows.get(1000).getInt(BuildFlags.CODE));
        assertEquals(1000, rows.get(1000).getJSONObject(BuildFlags.PAYLOAD).getInt("limit"));
    }

    @Test
    public void attributeRecordsAreNotRecordedWhileNoActivityRuns() throws Exception {
        SyncManager log = newLog();
        List<AttributeMap> records = Collections.singletonList(new AttributeMap(props("k", "v")));
        // While stopped, the batch is dropped; after start it is kept, which gives the rows stop,
        // start, records.
        log.sendStop();
        log.sendBatch(records);
        log.sendStart();
        log.sendBatch(records);
        settle(log);

        List<JSONObject> rows = log.takePendingEvents();
        assertEquals(3, rows.size());
        assertEquals("stop", kind(rows.get(0)));
        assertEquals("start", kind(rows.get(1)));
        assertEquals("records", kind(rows.get(2)));
    }

    // An upload's events are dropped, its answer recorded; the next start goes on numbering.
    @Test
    public void uploadedEventsAreDroppedAndTheNextStartContinuesTheSequence() throws Exception {
        SyncManager log = newLog();
        log.sendLogEvent("a", EventType.METRIC, props("n", 1));
        log.sendLogEvent("b", EventType.TARGETED, props("n", 2));
        settle(log);
        // takePendingEvents does not clear the log: "sent" holds sequences 1 and 2 while they stay
        // pending.
        List<JSONObject> sent = log.takePendingEvents();
        log.sendLogEvent("during", EventType.METRIC, props("n", 3));
        settle(log);

        // The acknowledgement removes rows 1 and 2 and adds a response row. That leaves "during"
        // (sequence 3) and the response (sequence 4).
        log.handleUploadResponse(sent, answer());
        assertEquals(2, log.pendingCount());
        List<JSONObject> left = log.takePendingEvents();
        assertEquals(3, BuildFlags.getSequence(left.get(0)));
        JSONObject ack = left.get(1).getJSONObject(BuildFlags.PAYLOAD);
        assertEquals("response", ack.getString(BuildFlags.KIND));
        assertEquals(1, ack.getLong("firstSequence"));
        assertEquals(2, ack.getLong("lastSequence"));
        assertEquals(-1, ack.getLong("serverTime"));

        // A new log over the same storage sees both pending rows and continues from 4, so "c" gets
        // sequence 5.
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
        // An empty upload removes nothing and adds no response row.
        log.handleUploadResponse(new ArrayList<JSONObject>(), answer());
        assertEquals(1, log.pendingCount());
    }

    // After the start, the library's error reporter puts the first report of each type in the event log once.
    @Test
    public void theFirstReportOfEachTypeReachesTheEventLogOnce() throws Exception {
        // Starts the whole library; the finally block shuts it down so its static state does not
        // reach other tests.
        StartTest.start();
        try {
            EventRecorder recorder = Apptimize.core.getErrorReporter();
            // storage_error and log_event are each reported twice, but only the first report of
            // each type should appear.
            recorder.report(ErrorType.STORAGE_ERROR, new ApiException("bad"));
            recorder.report(ErrorType.STORAGE_ERROR);
            recorder.report(ErrorType.CACHE_STATE, Collections.singletonMap("k", "v"));
            recorder.logEvent("tag", "message", "");
            recorder.logEvent("tag", "again", "");
            SyncManager log = Apptimize.experimentManager.eventTracker;
            settle(log);

            List<String> names = new ArrayList<>();
            for (JSONObject row : log.takePendingEvents()) {
                // Only attributes rows carry the reports' names.
                if ("attributes".equals(kind(row))) {
                    names.add(row.getJSONObject(BuildFlags.PAYLOAD).getString("name"));
                }
            }
            // The start's own reports (its hooks can't run under Robolectric) come first; no type comes twice.
            assertEquals(new HashSet<>(names).size(), names.size());
            // The start's own reports come first, so only the last three names are compared.
            assertEquals(Arrays.asList("storage_error", "cache_state", "log_event"),
                    names.subList(Math.max(0, names.size() - 3), names.size()));
        } finally {
            Apptimize.shutdown();
        }
    }

    // A screenshot taken before the editor link is up is retried until it goes out; image requests go over it.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScreenshotIsRetriedUntilTheEditorLinkIsUpAndImageRequestsGoOverIt() throws Exception {
        EditorStandIn editor = EditorStandIn.start(5000);
        WebSocketConnection link = new WebSocketConnection(editor.url(), new TransportFactory(), sdk);
        try {
            CaptureSession capture = new CaptureSession(sdk, link);
            Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            new ScreenshotRetryTask(capture, shot, new JSONArray()).run(); // no capture session: nothing to send
            capture.captureSession = "session";
            new ScreenshotRetryTask(capture, shot, new JSONArray()).run(); // link down: NotConnectedException, retry
            // Neither run sent anything, so the shot index has not moved.
            assertEquals(0, capture.shotIndex);

            // Opening the link lets the pending retry go out.
            link.setListener(new EditorTest.Recorder(), true);
            JSONObject sent = editor.next(5000);
            // The index moves to 1 once the shot has been sent.
            StartTest.await(() -> capture.shotIndex == 1);
            // The message's keys are blank, so only the last value put is left: the PNG, in Base64.
            assertEquals(1, sent.length());
            byte[] png = Base64.decode(sent.getString(""), Base64.DEFAULT);
            // A decoded width of 4 shows the 4x4 bitmap itself was sent.
            assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
            assertNull(editor.next(500)); // sent once

            // An image request sends its URI as text over the same link.
            capture.request(URI.create("content://images/1"));
            assertEquals("content://images/1", editor.next(5000).getString(""));
        } finally {
            link.shutdown();
            editor.shutdown();
        }
    }
}
