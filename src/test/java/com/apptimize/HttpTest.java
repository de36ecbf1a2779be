/*
 * Exercises NetworkClient without a server: requests aim at port 9 on the loopback address, and
 * each request kind must report failure, or offline, through its ResponseCallback. Recorder
 * collects which callback methods ran. loggedFailures reads the exceptions NetworkClient logs as
 * warnings while DebugFlags.debug is on, so a test can tell why a request failed. reset() restores
 * the static debug flags and shuts the library down so later tests start clean.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The requests and the upload: no request needs a server, and none is faked. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * The assertions expect each request to be refused before a connection is made, so nothing has
     * to listen on this port.
     */
    private static final String LOOPBACK = "http://127.0.0.1:9/";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));
    /**
     * A fixed seed keeps the client's random draws the same on every run.
     */
    private final NetworkClient client = new NetworkClient(new AppConfig(true), new Random(7), new AppInfo("1.0"),
            "api-key", sdk, new ConnectivityMonitor(app));

    /** Records which of the callback's methods were called. */
    static class Recorder<T> implements ResponseCallback<T> {
        final List<String> calls = new ArrayList<>();

        @Override public void onSuccess(T response, HttpURLConnection connection) { calls.add("success"); }
        @Override public void onNotModified() { calls.add("notModified"); }
        @Override public void onFailure() { calls.add("failure"); }
        @Override public void onOffline() { calls.add("offline"); }
    }

    @After
    public void reset() {
        DebugFlags.fetchFormatOverride = null;
        DebugFlags.debug = false;
        Apptimize.shutdown();
    }

    /** The exceptions NetworkClient logged with its warnings (logged when debugging). */
    private static List<Class<?>> loggedFailures() {
        List<Class<?>> failures = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NetworkClient.tag)) {
            // Only warnings that carry a throwable count; other log lines under the tag are
            // ignored.
            if (item.type == Log.WARN && item.throwable != null) {
                failures.add(item.throwable.getClass());
            }
        }
        return failures;
    }

    @Test
    public void everyKindOfRequestIsRefusedBeforeItLeavesAndAnswersFailure() {
        DebugFlags.debug = true;
        // The override gives fetchConfig a URL format with two string slots and one integer slot,
        // so the configuration request gets a loopback URL.
        DebugFlags.fetchFormatOverride = LOOPBACK + "%s/%d/%s";
        Recorder<JSONObject> config = new Recorder<>();
        client.fetchConfig("key", "etag", config);
        Recorder<JSONObject> json = new Recorder<>();
        client.fetchJson(LOOPBACK + "json", null, json);
        Recorder<Set<String>> tags = new Recorder<>();
        client.fetchTags(LOOPBACK + "tags", tags);
        // When the synchronous upload is refused, it returns null instead of a response.
        assertNull(client.requestSync(LOOPBACK + "upload", "{}"));
        // Without the override the configuration's URL format is blank: no URL at all.
        DebugFlags.fetchFormatOverride = null;
        Recorder<JSONObject> blank = new Recorder<>();
        client.fetchConfig("key", null, blank);

        // Each asynchronous request reports exactly one failure, with no success, notModified or
        // offline call.
        for (Recorder<?> recorder : Arrays.asList(config, json, tags, blank)) {
            assertEquals(Arrays.asList("failure"), recorder.calls);
        }
        // The blank HTTP method name is refused by HttpURLConnection itself, for each of the four kinds.
        assertEquals(Arrays.<Class<?>>asList(ProtocolException.class, ProtocolException.class, ProtocolException.class,
                ProtocolException.class, MalformedURLException.class), loggedFailures());
    }

    /** Waits until the library's background thread has run what was posted to it before. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released from the background thread; if that takes more than ten seconds
        // the test fails instead of hanging.
        Apptimize.core.getDispatcher().post(ThreadType.BACKGROUND, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void theDispatchersUploadIsRefusedAndTheEventsStayPending() throws Exception {
        StartTest.start();
        StartTest.configure();
        SyncManager log = Apptimize.experimentManager.eventTracker;
        Apptimize.track("purchase", null);
        // Waits until the tracked event is queued, so the send below has something to upload.
        StartTest.await(log::hasPending);

        DebugFlags.debug = true;
        // The send runs on the background thread; draining twice lets any follow-up work it posts
        // run as well.
        Apptimize.experimentManager.eventDispatcher.sendQueuedEvents();
        drain();
        drain();
        assertTrue(loggedFailures().contains(ProtocolException.class));
        // The refused upload leaves the event pending rather than dropping it.
        assertTrue(log.hasPending());
    }

    @Test
    public void offlineNothingIsTried() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity monitor reports offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        DebugFlags.fetchFormatOverride = LOOPBACK + "%s/%d/%s";
        Recorder<JSONObject> config = new Recorder<>();
        client.fetchConfig("key", null, config);
        // Offline, fetchConfig calls onOffline instead of onFailure, and no request is tried, so
        // no failure is logged.
        assertEquals(Arrays.asList("offline"), config.calls);
        assertNull(client.requestSync(LOOPBACK + "upload", "{}"));
        assertTrue(loggedFailures().isEmpty());
    }
}
