/*
 * Tests ConfigManager's poll scheduling and ConfigCache's kill switch, log gate and cache files.
 * Some tests start the whole library through StartTest and use its static parts. Others build a
 * ConfigManager with create(), which wires an ExperimentManager from fresh stores over a
 * configuration file saved with a chosen timestamp, so the age and session rules can be checked on
 * their own. PreferenceStore is initialized before each test; stop() shuts the library down and
 * restores verbose logging, since one test lowers that static level.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Polling the configuration, and the kill switch and cache. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    /**
     * One hour in milliseconds; the session intervals and configuration ages below are built from
     * it.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));
    private final AttributeProvider noAttributes = new AttributeProvider() {
        @Override
        public Map<String, Object> getAttributes() {
            return Collections.emptyMap();
        }
    };

    @Before
    public void preferences() {
        PreferenceStore.initialize(sdk);
    }

    @After
    public void stop() {
        Apptimize.shutdown();
        Log2.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    private static SessionState session(boolean pinned) {
        // Each list holds the single key "k", followed by the pinned flag and intervals of 5 and 6
        // hours; the poll-interval test expects 6 hours once such a session is recorded.
        return new SessionState(Collections.singletonList("k"), Collections.singletonList("k"),
                Collections.singletonList("k"), Collections.singletonList("k"), pinned, 5 * HOUR, 6 * HOUR,
                Collections.<String, String>emptyMap());
    }

    /** ConfigManager over ExperimentManager as Apptimize.setup wires them, with a configuration stored at `stored`. */
    private ConfigManager create(RetentionPolicy retention, long stored) {
        ConfigSource config = new ConfigSource(new File(app.getFilesDir(), "config"));
        // The configuration is saved with the given timestamp before the manager is built, so
        // create finds a stored configuration of that age.
        new CacheStore(config, sdk, false).save(new ConfigRecord("key", "hash", null, stored,
                ExperimentState.fromJson(new JSONObject(StartTest.CONFIG), sdk), Collections.<Long>emptySet()));
        NetworkClient network = new NetworkClient(sdk.getConfig(), new Random(), new AppInfo(""), "key", sdk,
                new ConnectivityMonitor(app));
        StorageProvider storage = new StorageProvider(sdk);
        AttributeFilter attributes = new AttributeFilter();
        HistoryStore history = new HistoryStore(sdk);
        // Every store starts empty; one retention policy goes to the thread dispatcher, the
        // manager and ConfigManager alike, so a session recorded in it affects all three.
        ExperimentManager manager = new ExperimentManager(new CacheStore(config, sdk, false),
                new SyncManager(storage, attributes, history, new Registrar(), sdk, new EventQueue(storage),
                        new SerialExecutor(Schedulers.background)), history, new MetricsStore(sdk.getClock()), attributes,
                new FeatureFlagStore(), new SdkRegistry(), new EnrollmentStore(sdk), null, null, noAttributes, "user",
                "key", Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                new ConfigSource(new File(app.getFilesDir(), "snapshot")), new ConfigSource(new File(app.getFilesDir(),
                "preview")), new ThreadDispatcher(retention), new EventDispatcher(sdk, network), app, sdk, retention,
                false, true);
        return ConfigManager.create(network, manager, new Properties(), new CountDownLatch(1),
                new ConfigCache(app, sdk, false, true), new LifecycleMonitor(app), retention, sdk, false);
    }

    @Test
    public void thePollIntervalFollowsTheForegroundAndTheSessionState() {
        StartTest.start();
        ConfigManager config = Apptimize.configManager;
        // The activity that started the library was started before the monitor followed it.
        assertEquals(SessionState.BACKGROUND_INTERVAL_MS, config.applyPollInterval());
        // A started activity switches polling to the foreground interval, and stopping it switches
        // back.
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(SessionState.FOREGROUND_INTERVAL_MS, config.applyPollInterval());
        shown.pause().stop();
        assertEquals(SessionState.BACKGROUND_INTERVAL_MS, config.applyPollInterval());

        RetentionPolicy retention = new RetentionPolicy();
        ConfigManager other = create(retention, System.currentTimeMillis());
        // After an unpinned session is recorded, the ConfigManager built on that policy polls at
        // the session's 6 hours.
        retention.record(session(false));
        assertEquals(6 * HOUR, other.applyPollInterval());
    }

    @Test
    public void theFirstPollRunsAtOnceAndReleasesTheLatchOnlyWhenAKeyAnswers() throws Exception {
        StartTest.start();
        // Online, the blank URL format makes the one built-in candidate key fail: nothing is known yet.
        assertFalse(Apptimize.configManager.hasValidKey());
        // The latch still counts one because no key answered.
        assertEquals(1, Apptimize.metaDataLatch.getCount());
        // Shutting down lets the library start again below, this time offline.
        Apptimize.shutdown();

        // Offline, the timer's first run (due now: nothing is stored) stops waiting for the metadata.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartTest.start();
        // Offline, the first poll releases the latch; if it does not within ten seconds the test
        // fails.
        assertTrue(Apptimize.metaDataLatch.await(10, TimeUnit.SECONDS));
    }

    /** The polling the start began ends with shutdown. */
    @Test
    public void shutdownStopsThePollingTheStartBegan() throws Exception {
        StartTest.start();
        ConfigManager config = Apptimize.configManager;
        CountDownLatch latch = Apptimize.metaDataLatch;
        Apptimize.shutdown();
        // Offline, a poll would stop waiting for the metadata; none runs any more.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // After shutdown a refresh must start no poll, so half a second later the latch still
        // counts one.
        config.refresh();
        Thread.sleep(500);
        assertEquals(1, latch.getCount());
    }

    @Test
    public void aConfigurationOlderThan72HoursResetsAnUnpinnedSessionAtCreate() {
        long now = System.currentTimeMillis();
        RetentionPolicy recent = new RetentionPolicy();
        recent.record(session(false));
        // At 71 hours an unpinned session survives, and at 73 hours a pinned one survives; only an
        // unpinned session whose configuration is over 72 hours old is reset to DEFAULT.
        create(recent, now - 71 * HOUR);
        assertFalse(recent.getState() == SessionState.DEFAULT);

        RetentionPolicy pinned = new RetentionPolicy();
        pinned.record(session(true));
        create(pinned, now - 73 * HOUR);
        assertFalse(pinned.getState() == SessionState.DEFAULT);

        RetentionPolicy stale = new RetentionPolicy();
        stale.record(session(false));
        create(stale, now - 73 * HOUR);
        assertSame(SessionState.DEFAULT, stale.getState());
    }

    @Test
    public void aResponseReachesTheManagerUnlessTheKillSwitchHoldsIt() throws Exception {
        StartTest.start();
        // This connection never connects; it only gives handleResponse a connection to read from.
        HttpURLConnection connection = new HttpURLConnection(new URL("http://127.0.0.1:9/")) {
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        // With the kill switch on, the response is dropped and the manager keeps no state; with it
        // off, the state arrives carrying the hash passed here.
        Apptimize.killSwitch.setEnabled(true);
        Apptimize.configManager.handleResponse(new JSONObject(StartTest.CONFIG), connection, "hash");
        assertNull(Apptimize.experimentManager.getCurrentState());

        Apptimize.killSwitch.setEnabled(false);
        Apptimize.configManager.handleResponse(new JSONObject(StartTest.CONFIG), connection, "hash");
        // The state is applied asynchronously, so the test polls until it appears.
        StartTest.await(() -> Apptimize.experimentManager.getCurrentState() != null);
        assertEquals("hash", Apptimize.experimentManager.getCurrentState().getKeysHash());
    }

    @Test
    public void theKillSwitchComesFromTheDeviceListsAndTheRemoteStateIsKept() {
        // Built with false as the third argument, the cache is enabled and active; built with
        // true, it is disabled and inactive unless this device is listed.
        ConfigCache plain = new ConfigCache(app, sdk, false, false);
        assertTrue(plain.isEnabled());
        assertFalse(plain.isInactive());
        ConfigCache unlisted = new ConfigCache(app, sdk, true, false);
        assertFalse(unlisted.isEnabled());
        assertTrue(unlisted.isInactive());

        // Both server lists are read from the (blank) key, and kept for the next start.
        plain.applyRemoteState(new JSONObject().put("", new JSONArray().put(DeviceIdentity.getDeviceId())));
        // The list holding this device's id is kept, so a cache created later with true reads it
        // and is enabled.
        ConfigCache listed = new ConfigCache(app, sdk, true, false);
        assertTrue(listed.isEnabled());
        assertFalse(listed.isInactive());
    }

    @Test
    public void logIsGatedByTheSwitchAndByTheLogLevel() {
        // At WARNING level, a cache built with false returns true for both calls, but only the
        // ERROR line reaches the log because DEBUG is below WARNING; built with true, log returns
        // false and prints nothing.
        Log2.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        ConfigCache blocked = new ConfigCache(app, sdk, false, false);
        assertTrue(blocked.log(ApptimizeOptions.LogLevel.ERROR, "T", "shown"));
        assertTrue(blocked.log(ApptimizeOptions.LogLevel.DEBUG, "T", "below"));
        assertFalse(new ConfigCache(app, sdk, true, false).log(ApptimizeOptions.LogLevel.ERROR, "T", "free"));
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Joins every log line into one string of type and message pairs, so each expected
            // line can be searched for.
            logged += item.type + ":" + item.msg + ";";
        }
        assertTrue(logged.contains(Log.ERROR + ":shown;"));
        assertFalse(logged.contains("below"));
        assertFalse(logged.contains("free"));
    }

    @Test
    public void theCacheFileCannotBeWrittenAndOldRecordsAreSweptOnce() throws Exception {
        ConfigCache cache = new ConfigCache(app, sdk, true, false);
        // Its charset name is blank: nothing is written, nothing is read.
        assertFalse(cache.writeCache("x"));
        assertNull(cache.readCacheFile());

        File dir = ResponseStore.getDirectory(app);
        dir.mkdirs();
        for (String name : new String[] {"a", "b"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // Each file holds a first line and a record line; cleanupOldFiles must remove both,
            // leaving the directory empty.
            out.write("1000\nrecord".getBytes("UTF-8"));
            out.close();
        }
        ConfigCache.cleanupOldFiles(app, sdk);
        assertEquals(0, dir.listFiles().length);
    }
}
