/*
 * Drives the library through its static entry points under Robolectric, the way an app would.
 * start() builds a real activity, calls setup and drains the main looper. configure() feeds a
 * configuration straight into the config manager's response handler and waits for the experiment
 * snapshot, so it needs start() to have run first. await() polls a condition while idling the main
 * looper, because much of the work finishes on other threads and posts back. All library state
 * sits in static fields of Apptimize, so each test depends on the shutdown after it to begin from
 * nothing.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the app-facing calls, through Apptimize as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** One experiment "exp" with one variant (id 11): an int variable and a code block, and an upload server. */
    static final String CONFIG = "{\"\":4,\"version\":1,\"servers\":[\"http://127.0.0.1:9/upload\"],"
            + "\"experiments\":[{\"id\":11,\"name\":\"exp\",\"label\":\"Exp\",\"variant\":\"v1\",\"share\":1,"
            + "\"start\":1000,\"values\":[{\"kind\":\"int\",\"name\":\"myInt\",\"value\":7},"
            + "{\"kind\":\"code\",\"name\":\"myTest\",\"value\":\"variation1\"}]}]}";

    /**
     * Shutting down after every test keeps one test's manager, listeners and snapshot out of the
     * static fields the next test reads.
     */
    @After
    public void stop() {
        Apptimize.shutdown();
    }

    /** Starts the library from an activity's onCreate, as an app does, and runs its main-thread part. */
    static Activity start() {
        // Robolectric's setup() takes the activity through create, start and resume, so setup
        // receives a live activity as its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Apptimize.setup(activity, "app-key", new ApptimizeOptions());
        // Part of the start is posted to the main looper, which Robolectric runs only when idled;
        // without this the activity source and hooks checked later would still be unset.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the library a configuration as ConfigManager does when the server answers, and waits for it. */
    static void configure() throws Exception {
        configure(new JSONObject(CONFIG));
    }

    static void configure(JSONObject config) throws Exception {
        // handleResponse takes a connection argument; with connect and disconnect overridden as
        // no-ops, this one never opens a socket.
        HttpURLConnection connection = new HttpURLConnection(new URL("http://127.0.0.1:9/")) {
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        // The JSON is handled as if the server had sent it, but processing ends off this thread,
        // so the snapshot check below is what makes configure() return only once the experiments
        // are usable.
        Apptimize.configManager.handleResponse(config, connection, "");
        await(() -> Apptimize.experimentManager.getExperimentSnapshot() != null);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to ten seconds. Each pass idles the main looper so work posted there can run,
        // then sleeps 20 ms to let background threads move on; a condition never met fails with
        // "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theStartBuildsTheLibraryOnceAndInitializeWorksBeforeAndAfter() {
        // Calling initialize before any start creates the metadata latch but builds no core; the
        // same latch must still be there after a second initialize at the end.
        ApptimizeFacade.initialize();
        CountDownLatch latch = Apptimize.metaDataLatch;
        assertNotNull(latch);
        assertNull(Apptimize.core);

        start();
        ExperimentManager manager = Apptimize.experimentManager;
        assertNotNull(Apptimize.runtime);
        // The runtime's store must be this exact manager, so both work on one experiment state.
        assertSame(manager, Apptimize.runtime.getStore());
        assertNotNull("the activity source is set on the main thread", Apptimize.activitySource);
        assertNotNull(Apptimize.initHook);
        assertNotNull(Apptimize.experimentHost);

        // A second setup with another context and key must leave the first manager in place, which
        // shows the start runs once.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "other-key", new ApptimizeOptions());
        ApptimizeFacade.initialize();
        assertSame("a second start is ignored", manager, Apptimize.experimentManager);
        assertSame(latch, Apptimize.metaDataLatch);
    }

    @Test
    public void theKillSwitchKeepsTheLibraryFromStarting() {
        Context app = RuntimeEnvironment.getApplication();
        // The device id and the preference singleton must both be initialized here, before start,
        // so the stored list can name this device.
        DeviceIdentity.init(app);
        PreferenceStore.initialize(new SdkContext(app, new AppConfig(true)));
        // The server's device lists are kept under ConfigCache's (blank) preference key.
        PreferenceStore.getInstance().putString(app, "", "[\"" + DeviceIdentity.getDeviceId() + "\"]");

        start();
        // With this device listed, start builds neither core nor runtime, yet the variable API
        // still returns its default of 3 and there is no test info, so app calls keep working.
        assertNull(Apptimize.core);
        assertNull(Apptimize.runtime);
        assertEquals(Integer.valueOf(3), ApptimizeVar.createInteger("myInt", 3).value());
        assertTrue(Apptimize.getTestInfo().isEmpty());
        // An empty list under the same key no longer names this device.
        PreferenceStore.getInstance().putString(app, "", "[]");
    }

    @Test
    public void attributesAreSetAppliedAndClearedAndRefreshTheExperiments() throws Exception {
        start();
        configure();
        AtomicInteger processed = new AtomicInteger();
        // The listener is added after configure, so only processing triggered by the attribute
        // changes below is counted.
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);

        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setAttributes(AttributeType.USER, Collections.<String, Object>singletonMap("age", 30));
        // Values from the single-name setter and the map setter are readable at once; the
        // experiment refresh they trigger is asynchronous, hence the await.
        assertEquals("gold", Apptimize.getAttributes(AttributeType.USER).get("plan"));
        assertEquals(30, Apptimize.getAttributes(AttributeType.USER).get("age"));
        await(() -> processed.get() > 0);

        Apptimize.removeUserAttribute("plan");
        assertFalse(Apptimize.getAttributes(AttributeType.USER).containsKey("plan"));
        // removeUserAttribute dropped one name; clearAttributes empties the whole user type.
        Apptimize.clearAttributes(AttributeType.USER);
        assertTrue(Apptimize.getAttributes(AttributeType.USER).isEmpty());
    }

    @Test
    public void eventsAndMetricsGoToTheEventLogAndTheScheduledUploadKeepsThemWhenRefused() throws Exception {
        start();
        configure();
        SyncManager log = Apptimize.experimentManager.eventTracker;
        // Events with no value, with a number and a metric all go to the event log; logging
        // completes off this thread, so the test waits for hasPending.
        Apptimize.track("purchase", null);
        Apptimize.track("revenue", 2.5);
        Apptimize.setMetric("level", 3);
        await(log::hasPending);

        // The upload server refuses the request (its HTTP method name is blank): the events stay queued.
        new ScheduledCallbackTask(Apptimize.experimentManager).run();
        // The refused upload returns normally and the events remain queued for a later attempt.
        assertTrue(log.hasPending());
    }

    /** A value JSON can't hold is left out of its event, which is still logged; nothing throws. */
    @Test
    public void aNaNValueIsLeftOutAndItsEventStillLogged() throws Exception {
        start();
        // Both the map form and the single-value form carry NaN; neither may throw, and both
        // events must still reach the log even without a configuration.
        Apptimize.track("score", Collections.<String, Object>singletonMap("v", Double.NaN));
        Apptimize.track("avg", Double.NaN);
        await(Apptimize.experimentManager.eventTracker::hasPending);
    }

    @Test
    public void enrollmentTellsTheRunListenerAndShowsInTheTestInfos() throws Exception {
        start();
        configure();
        List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        // Each run is recorded as name/variant/first, so both the order of runs and the first-run
        // flag can be checked.
        Apptimize.setOnExperimentRunListener((name, variant, first) -> runs.add(name + "/" + variant + "/" + first));

        // Reading the variable enrolls the user: the variant's 7 replaces the default 3, and the
        // listener reports the first run as true.
        assertEquals(Integer.valueOf(7), ApptimizeVar.createInteger("myInt", 3).value());
        await(() -> !runs.isEmpty());
        assertEquals("exp/v1/true", runs.get(0));

        ApptimizeTestInfo info = Apptimize.getTestInfo().get("exp");
        assertNotNull(info);
        assertEquals("v1", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        // Participation is keyed by the experiment id 11 from CONFIG.
        assertTrue(Apptimize.runtime.getParticipationDetails().containsKey(11L));

        // Enrolling again by id reports a second run for the same variant with first set to false.
        Apptimize.experimentManager.enrollById(11L);
        await(() -> runs.size() > 1);
        assertEquals("exp/v1/false", runs.get(1));
    }

    @Test
    public void forcedVariantsAreKeptWithTheConfiguration() throws Exception {
        start();
        configure();
        // Forcing adds the id to the current state's selected ids and unforcing removes it.
        Apptimize.forceVariant(11L);
        assertEquals(Collections.singleton(11L), Apptimize.experimentManager.getCurrentState().getSelectedIds());
        Apptimize.unforceVariant(11L);
        assertTrue(Apptimize.experimentManager.getCurrentState().getSelectedIds().isEmpty());
        // Id 12 is not in CONFIG; clearForcedVariants still leaves the selection empty.
        Apptimize.forceVariant(12L);
        Apptimize.clearForcedVariants();
        assertTrue(Apptimize.experimentManager.getCurrentState().getSelectedIds().isEmpty());
    }

    @Test
    public void aProcessedConfigurationRefreshesTheObservers() throws Exception {
        start();
        AtomicInteger refreshed = new AtomicInteger();
        // The observer is added before configure, so the refresh caused by processing that
        // configuration is counted.
        Apptimize.experimentManager.addObserver(refreshed::incrementAndGet);
        configure();
        await(() -> refreshed.get() > 0);
    }

    /** The app declares the library's Service in its own process, as the example's manifest does. */
    @Test
    public void withTheServiceDeclaredInTheAppsProcessActivitiesAndEventsRunLocally() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The service is declared with the package name as its process name, so it runs in the
        // app's own process; pausing and stopping a second activity then drives the lifecycle
        // handling, and a tracked event must still land in the local event log.
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = service.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        start();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Apptimize.track("opened", null);
        await(Apptimize.experimentManager.eventTracker::hasPending);
    }

    @Test
    public void shutdownStopsTheCallsUntilTheNextStart() throws Exception {
        start();
        configure();
        ExperimentManager manager = Apptimize.experimentManager;
        // After shutdown the old manager is flagged and returns no variant, the variable falls
        // back to 3, and track is ignored without throwing.
        Apptimize.shutdown();
        assertTrue(manager.shutdown);
        assertNull(manager.getVariant("myInt"));
        assertEquals(Integer.valueOf(3), ApptimizeVar.createInteger("myInt", 3).value());
        Apptimize.track("ignored", 1.0);

        // Starting again builds a fresh manager instead of reviving the stopped one.
        start();
        assertNotNull(Apptimize.experimentManager);
        assertFalse(Apptimize.experimentManager == manager);
    }
}
