/*
 * Drives the configuration store and the experiment manager under Robolectric with JSON
 * configurations built by small helpers, then checks variant assignment, what is written to and
 * read back from storage, preview handling, parsing of configuration types and session settings.
 * Each test builds its stores over files in the app's files directory named config, snapshot and
 * preview, so a new store or cache opened on the same name reads what an earlier one wrote. Stores
 * made by the store helper feed one observer that appends snapshots to the published list and
 * counts state changes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));
    /**
     * Targeting sees no app-set attributes, and the request below has every map and list empty, so
     * no test depends on attribute values.
     */
    private final AttributeProvider noAttributes = new AttributeProvider() {
        @Override
        public Map<String, Object> getAttributes() {
            return Collections.emptyMap();
        }
    };
    private final TargetingContext request = new TargetingContext(noAttributes, Collections.<String, Object>emptyMap(),
            Collections.<String, Object>emptyMap(), Collections.<String, Boolean>emptyMap(),
            Collections.<Map<String, Object>>emptyList(), Collections.<String, Set<String>>emptyMap(), SessionState.DEFAULT, -1);
    private final Set<Long> none = Collections.emptySet();
    /**
     * The observer may be called off the test thread; the copy-on-write list lets the test read it
     * while appends happen.
     */
    private final List<ConfigSnapshot> published = new CopyOnWriteArrayList<ConfigSnapshot>();
    private final AtomicInteger changes = new AtomicInteger();

    private static JSONObject value(String kind, String name, Object value) {
        return new JSONObject().put("kind", kind).put("name", name).put("value", value);
    }

    private static JSONObject color(String color) {
        return value("string", "color", color);
    }

    /**
     * Each variant is an experiment entry with share 1 and start 1; its variant name is "v" plus
     * its id, which the storage test checks as "v1".
     */
    private static JSONObject variant(long id, String experiment, JSONObject... values) {
        return new JSONObject().put("id", id).put("name", experiment).put("variant", "v" + id).put("share", 1)
                .put("start", 1L).put("values", new JSONArray(Arrays.asList(values)));
    }

    /** A configuration of experiments: its type sits under Configuration's blank key. */
    private static JSONObject state(int version, JSONObject... variants) {
        return new JSONObject().put("", 4).put("version", version).put("experiments", new JSONArray(Arrays.asList(variants)));
    }

    /**
     * Opening the same name again gives a source over the same file.
     */
    private ConfigSource source(String name) {
        return new ConfigSource(new File(app.getFilesDir(), name));
    }

    /**
     * The single lifecycle step shares the retention policy passed in, so session settings in a
     * processed configuration land in that policy, which the forced-variant test reads back.
     */
    private ConfigStore store(String userId, RetentionPolicy retention) {
        ConfigStore store = new ConfigStore(new CacheStore(source("config"), sdk, false), source("snapshot"), source("preview"),
                Collections.<Lifecycle>singletonList(new ThreadDispatcher(retention)), null, retention, new FeatureFlagStore(),
                userId, "key", sdk, sdk.getClock());
        store.addObserver(new ConfigObserver() {
            @Override
            public void onSnapshot(ConfigSnapshot snapshot) {
                published.add(snapshot);
            }

            @Override
            public void onStateChanged() {
                changes.incrementAndGet();
            }
        });
        return store;
    }

    /**
     * Fixed hash and etag are stored with the record; the snapshot is read straight after enqueue,
     * while observer output is only checked after draining the background thread.
     */
    private ExperimentsState process(ConfigStore store, JSONObject json, ConfigSnapshot previous, Set<Long> picked) {
        store.enqueue(ExperimentState.fromJson(json, sdk), "hash", "etag", true, previous, picked, request);
        return store.getSnapshot();
    }

    /**
     * Posts a latch to the background thread and waits up to five seconds; the test relies on
     * background work posted earlier having finished by the time the latch task runs.
     */
    private void drainBackground() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        sdk.getDispatcher().post(ThreadType.BACKGROUND, latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** ExperimentManager with its collaborators, as Apptimize.setup builds it. */
    private ExperimentManager manager(RetentionPolicy retention) {
        ConnectivityMonitor connectivity = new ConnectivityMonitor(app);
        NetworkClient network = new NetworkClient(sdk.getConfig(), new Random(), new AppInfo(""), "key", sdk, connectivity);
        HistoryStore history = new HistoryStore(sdk);
        AttributeFilter attributes = new AttributeFilter();
        StorageProvider storage = new StorageProvider(sdk);
        SyncManager log = new SyncManager(storage, attributes, history, new Registrar(), sdk, new EventQueue(storage),
                new SerialExecutor(Schedulers.background));
        // Both this manager and the stores share the config, snapshot and preview files, and it
        // runs as user0 with app key "key".
        return new ExperimentManager(new CacheStore(source("config"), sdk, false), log, history, new MetricsStore(sdk.getClock()),
                attributes, new FeatureFlagStore(), new SdkRegistry(), new EnrollmentStore(sdk), null, null, noAttributes,
                "user0", "key", Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                source("snapshot"), source("preview"), new ThreadDispatcher(retention), new EventDispatcher(sdk, network),
                app, sdk, retention, false, true);
    }

    @Test
    public void oneVariantPerUserAlwaysTheSame() {
        // Two variants of experiment e with equal share, so each user gets exactly one of them.
        JSONObject json = state(1, variant(1, "e", color("red")), variant(2, "e", color("blue")));
        Set<Long> seen = new HashSet<Long>();
        for (int i = 0; i < 20; i++) {
            // A fresh store with an empty previous snapshot and nothing picked, so assignment
            // comes only from the user id.
            ExperimentsState result = process(store("user" + i, new RetentionPolicy()), json, new ConfigSnapshot(), none);
            assertEquals(1, result.getExperimentIds().size());
            long id = result.getExperimentIds().iterator().next();
            // The color value and its recorded id must both come from whichever variant was
            // assigned.
            assertEquals(id == 1 ? "red" : "blue", result.getFlagValues().get("color").getValue());
            assertEquals(Long.valueOf(id), result.getIds().get("color"));
            // A second store for the same user must assign the same variant, showing assignment
            // depends only on the user and configuration.
            ExperimentsState again = process(store("user" + i, new RetentionPolicy()), json, new ConfigSnapshot(), none);
            assertEquals(result.getExperimentIds(), again.getExperimentIds());
            seen.add(id);
        }
        // Over twenty users both variants are seen, so assignment is not fixed to one variant.
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), seen);
    }

    @Test
    public void earlierAssignmentsAreKeptAndObserversToldOfThePendingOnes() throws Exception {
        JSONObject json = state(1, variant(1, "e", color("red")), variant(2, "e", color("blue")));
        ConfigStore store = store("user0", new RetentionPolicy());
        // Ids are 1 and 2, so three minus the assigned id gives the other: if user0 gets 1, other
        // is 2.
        long other = 3 - process(store, json, new ConfigSnapshot(), none).getExperimentIds().iterator().next();
        Map<Long, Record> before = new HashMap<Long, Record>();
        before.put(other, new Record(ExperimentState.fromJson(json, sdk).getExperiment(other), null));
        // Variant 9 is in the previous snapshot but absent from the configuration.
        before.put(9L, new Record(Experiment.fromJson(variant(9, "gone"), sdk), null));
        // The earlier assignment of other wins over the variant the user would get fresh.
        ExperimentsState result = process(store, json, new ConfigSnapshot(before, Collections.<Record>emptyList(), 1), none);
        assertEquals(Collections.singleton(other), result.getExperimentIds());
        drainBackground();
        // The latest snapshot handed to observers maps only other by id, and its variant list
        // holds just variant 9, the one no longer in the configuration.
        ConfigSnapshot last = published.get(published.size() - 1);
        assertEquals(Collections.singleton(other), last.getVariantsById().keySet());
        assertEquals(1, last.getVariantList().size());
        assertEquals(Long.valueOf(9), last.getVariantList().get(0).experiment.getId());
    }

    @Test
    public void snapshotJsonHoldsOnlyTheRevisionUnderTheBlankKey() {
        Record record = new Record(Experiment.fromJson(variant(1, "e", value("int", "n", 3)), sdk), null);
        JSONObject json = new ConfigSnapshot(Collections.singletonMap(1L, record), Collections.singletonList(record), 7).toJson();
        // The snapshot's JSON keeps only its revision, 7, under the blank key; the assignments are
        // not written.
        assertEquals("{\"\":7}", json.toString());
        // Reading that JSON back as a snapshot must fail with a JSONException.
        try {
            ConfigSnapshot.fromJson(json, sdk);
            fail(json.toString());
        } catch (JSONException expected) {
            // the blank key holds the revision, not the assignments
        }
        // A record, unlike the snapshot, round-trips its experiment id and its value 3.
        Record copy = Record.fromJson(record.toJson(), sdk);
        assertEquals(Long.valueOf(1), copy.experiment.getId());
        assertEquals(3, ((NamedValue) copy.experiment.getValues().get(0)).getValue());
    }

    @Test
    public void storedRecordIsReadBackByANewStore() {
        ConfigStore store = store("user0", new RetentionPolicy());
        // Checksum of the empty store, compared after processing to show stored content changed
        // it.
        long empty = store.computeChecksum();
        process(store, state(2, variant(1, "e", value("boolean", "on", true))), new ConfigSnapshot(), none);
        assertNotEquals(empty, store.computeChecksum());
        assertEquals(Collections.singleton(1L), store.getExperimentIds());
        // A new cache on the config file reads back what processing stored: app key, hash, etag,
        // timestamp and configuration version 2.
        ConfigRecord read = new CacheStore(source("config"), sdk, false).getRecord();
        assertEquals("key", read.getAppKey());
        assertEquals("hash", read.getKeysHash());
        assertEquals("etag", read.getEtag());
        assertEquals(store.getCurrentRecord().getTimestamp(), read.getTimestamp());
        assertEquals(2, read.getTarget().getVersion());
        assertEquals("v1", ((ExperimentState) read.getTarget()).getExperiment(1L).getVariantName());
        // Selected ids written through one cache are read back by another.
        new CacheStore(source("config"), sdk, false).save(read.withSelectedIds(Collections.singleton(5L)));
        assertEquals(Collections.singleton(5L), new CacheStore(source("config"), sdk, false).getRecord().getSelectedIds());
    }

    @Test
    public void previewReplacesTheConfigurationUntilReverted() {
        ExperimentManager manager = manager(new RetentionPolicy());
        // Loads configuration version 1, which shows red.
        manager.submitEventWithoutFlag(ExperimentState.fromJson(state(1, variant(1, "e", color("red"))), sdk),
                "hash", "etag");
        assertEquals("red", manager.getExperimentSnapshot().getFlagValues().get("color").getValue());
        // A submitted configuration, version 0 here, replaces the shown values with green and is
        // written to the preview file.
        manager.submit(ExperimentState.fromJson(state(0, variant(2, "p", color("green"))), sdk));
        assertEquals("green", manager.getExperimentSnapshot().getFlagValues().get("color").getValue());
        assertEquals(0, manager.getCurrentState().getTarget().getVersion());
        assertTrue(new File(app.getFilesDir(), "preview").exists());
        // Flushing reverts to the stored configuration: red again, its etag back, and the preview
        // file removed.
        manager.flush();
        assertEquals("red", manager.getExperimentSnapshot().getFlagValues().get("color").getValue());
        assertEquals("etag", manager.getCurrentState().getEtag());
        assertFalse(new File(app.getFilesDir(), "preview").exists());
    }

    @Test
    public void resolvedConfigurationIsReadFromItsSource() {
        // A configuration of type 3 whose one entry resolves key size from a source with id 4 and
        // int value 12.
        JSONObject size = new JSONObject().put("key", "size").put("source", new JSONObject().put("id", 4).put("type", "int").put("value", 12));
        JSONObject target = new JSONObject().put("", 3).put("entries", new JSONArray().put(size));
        ConfigRecord record = new ConfigRecord("key", "hash", "etag", 1, Configuration.parse(target, sdk), none);
        // The same record is written to both the config and snapshot files before the store opens
        // them.
        source("config").save(record.toJson());
        source("snapshot").save(record.toJson());
        ConfigStore store = store("user0", new RetentionPolicy());
        final AtomicInteger done = new AtomicInteger();
        // The completion callback must have run exactly once by the time loadResults returns.
        store.loadResults(new ConfigSnapshot(), none, request, done::incrementAndGet);
        assertEquals(1, done.get());
        assertEquals(12, store.getSnapshot().getFlagValues().get("size").getValue());
        assertEquals(Long.valueOf(4), store.getSnapshot().getIds().get("size"));
        // Loading tells the observer of exactly one state change.
        assertEquals(1, changes.get());
    }

    @Test
    public void targetTypesVersionedEntriesAndTypedSources() {
        // The blank key chooses the parsed type: 4 gives an experiment state, 3 a target, and 9 an
        // ApiException.
        assertTrue(Configuration.parse(state(1), sdk) instanceof ExperimentState);
        assertTrue(Configuration.parse(new JSONObject().put("", 3).put("entries", new JSONArray()), sdk) instanceof ExperimentTarget);
        try {
            Configuration.parse(new JSONObject().put("", 9), sdk);
            fail();
        } catch (ApiException expected) {
            // no such type
        }
        // VersionedEntry reads its config and both names from the one blank key
        JSONObject config = new JSONObject().put("version", BuildInfo.getVersion()).put("details", new JSONArray());
        // Two entries under the blank key; the second differs only in having version "0" and is
        // dropped, leaving the one matching the build's version.
        JSONArray entries = new JSONArray().put(new JSONObject().put("", config))
                .put(new JSONObject().put("", new JSONObject(config.toString()).put("version", "0")));
        List<VersionedEntry> kept = VersionedEntry.listFromJson(entries);
        assertEquals(1, kept.size());
        // The variant name read back is the whole config's JSON text.
        assertEquals(config.toString(), kept.get(0).variantName);
        JSONObject source = new JSONObject().put("id", 3).put("type", "string").put("value", "v");
        // A source of type string with id 3 builds a record whose experiment id is 3 and whose
        // value is named k with value v.
        Record built = RecordFactory.buildEntry(SourceRequest.fromJson(new JSONObject().put("key", "k").put("source", source)));
        assertEquals(Long.valueOf(3), built.experiment.getId());
        assertEquals("k", ((NamedValue) built.experiment.getValues().get(0)).getName());
        assertEquals("v", ((NamedValue) built.experiment.getValues().get(0)).getValue());
        source.put("type", "boolean").remove("value");
        // A boolean source with no value builds no record.
        assertNull(RecordFactory.buildEntry(SourceRequest.fromJson(new JSONObject().put("key", "k").put("source", source))));
    }

    @Test
    public void lifecycleStepsRunBeforeTheTaskAndDispatchTakesSessionSettings() {
        RetentionPolicy retention = new RetentionPolicy();
        AtomicInteger ran = new AtomicInteger();
        // A configuration carrying a foreground session interval of 5000.
        ExperimentState state = ExperimentState.fromJson(state(1).put("session", new JSONObject().put("foreground", 5000L)), sdk);
        ListCopy<Lifecycle> steps = ListCopy.of(Arrays.<Lifecycle>asList(new ThreadDispatcher(retention), new ThreadDispatcher(retention)));
        // The notify task runs the task once and leaves the retention policy at its default.
        new LifecycleNotifyTask(steps, ran::incrementAndGet, state).run();
        assertEquals(1, ran.get());
        assertEquals(SessionState.DEFAULT, retention.getState());
        // The callback task runs the task too and applies the 5000 foreground interval to the
        // policy.
        new LifecycleCallbackTask(steps, ran::incrementAndGet, state).run();
        assertEquals(2, ran.get());
        assertEquals(5000L, retention.getState().getForegroundInterval());
    }

    @Test
    public void forcedVariantsApplyAloneAndPinTheSession() {
        // Variant 3 has no start, so it is not assigned unless picked.
        JSONObject stopped = variant(3, "f", value("double", "size", 1.5));
        stopped.remove("start");
        JSONObject json = state(1, variant(1, "e", color("red")), stopped)
                .put("session", new JSONObject().put("background", 1000L));
        RetentionPolicy retention = new RetentionPolicy();
        // Unforced, only variant 1 is assigned and the session stays unpinned.
        ExperimentsState normal = process(store("user0", retention), json, new ConfigSnapshot(), none);
        assertEquals(Collections.singleton(1L), normal.getExperimentIds());
        assertFalse(retention.getState().isPinned());
        // Picking variant 3 by hand assigns it alone, gives its value 1.5, pins the session and
        // applies the 1000 background interval.
        ExperimentsState forced = process(store("user0", retention), json, new ConfigSnapshot(), Collections.singleton(3L));
        assertEquals(Collections.singleton(3L), forced.getExperimentIds());
        assertEquals(1.5, forced.getFlagValues().get("size").getValue());
        assertTrue(retention.getState().isPinned());
        assertEquals(1000L, retention.getState().getBackgroundInterval());
    }

    @Test
    public void conditionFromJsonIsUndecidedSoNotAssigned() {
        // Variant 1 carries an empty object under the blank key, and the flag list holds one empty
        // definition.
        JSONObject json = state(1, variant(1, "e", color("red")).put("", new JSONArray().put(new JSONObject())))
                .put("flags", new JSONArray().put(new JSONObject()));
        // The variant is not assigned, so no ids and no values result.
        ExperimentsState result = process(store("user0", new RetentionPolicy()), json, new ConfigSnapshot(), none);
        assertTrue(result.getExperimentIds().isEmpty());
        assertTrue(result.getFlagValues().isEmpty());
        FeatureFlagStore flags = new FeatureFlagStore();
        // The empty flag definition still yields a flag under the blank name set to true.
        flags.update(ExperimentState.fromJson(json, sdk).getFlagDefinitions(), request);
        assertEquals(Collections.singletonMap("", true), flags.getFlags());
    }
}
