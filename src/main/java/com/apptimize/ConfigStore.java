/*
 * Keeps the experiment configuration that is in effect and turns fetched experiment state into a
 * per-device snapshot of feature flags, assigned variants and experiment details. Fetched records
 * enter through onFetched and enqueue, which either save the record or run a task through the
 * lifecycle subscribers. That task path, and loadResults, lead to applyState and processResponse,
 * which evaluate targeting, walk the experiment with visitors and filters, and then hand the
 * result to storeState and publishSnapshot. Which of two cache stores is active decides whether
 * changes are pending: persist switches to the default store and revert switches back to the base
 * store. When the bridge channel was built, each change is also sent over it with an Adler-32
 * checksum of the snapshot's experiment ids and flag names.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Manages storage for experiment data.
 */
public class ConfigStore implements SyncedStore {
    /**
     * Assigned in the static block after the string table is filled; holds the simple class name
     * used as the log tag.
     */
    static final String TAG;
    private final SdkContext context;
    /**
     * Stays null if building the bridge throws NoSuchMethodException; every call site checks for
     * null before calling it.
     */
    private RetryPolicy channel;
    /**
     * Read by loadResults only when the stored record's target is not an ExperimentState.
     */
    private ConfigSource sourceProvider;
    private final ExperimentManager experimentManager;
    private final RetentionPolicy retentionPolicy;
    private final FeatureFlagStore flagStore;
    /**
     * Copied with ListCopy.of before each dispatch, so a task runs against the subscribers present
     * when it was created.
     */
    private final List<Lifecycle> subscribers;
    /**
     * Always refers to either baseStore or defaultStore; hasPendingChanges compares it to
     * baseStore by reference.
     */
    CacheStore activeStore;
    private final CacheStore defaultStore;
    /**
     * Set to the same object first passed as activeStore and never reassigned, so revert always
     * returns to it.
     */
    private final CacheStore baseStore;
    /**
     * Null until restoreState, storeState or loadResults sets it; computeChecksum and
     * getExperimentIds both handle the null case.
     */
    private ExperimentsState snapshot;
    private Clock timeProvider;
    private final String deviceId;
    private final String apiKey;
    /**
     * Counts release calls made while changes are pending; persist resets it to zero.
     */
    private int retryCount = 0;

    /**
     * A copy-on-write list, so code that iterates it sees a fixed copy even while addObserver adds
     * to it.
     */
    List<ConfigObserver> observers = new CopyOnWriteArrayList<ConfigObserver>();
    /**
     * Filled once in the static block and read by fixed index for log messages and channel call
     * names.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // The table has 18 entries, so indexes 0 to 17 used elsewhere in the class are in range.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        TAG = ConfigStore.class.getSimpleName();
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String value) {
        // Each char is XORed with the key chosen by its position, so the output has the same
        // length as the input. For example, index 7 gives 7 % 5 = 2, which selects the third key.
        // Applying the same key twice returns the original char.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical instance for equal contents.
        return new String(chars).intern();
    }

    public ConfigStore(CacheStore activeStore, ConfigSource daemonConfig, ConfigSource defaultConfig, List<Lifecycle> callbacks, ExperimentManager experimentManager,
                       RetentionPolicy retentionPolicy, FeatureFlagStore flagStore, String deviceId, String apiKey, SdkContext context, Clock timeProvider) {

        // activeStore and baseStore start as the same object, so no changes are pending until the
        // default store takes over.
        this.activeStore = activeStore;
        this.baseStore = activeStore;
        this.sourceProvider = daemonConfig;
        this.subscribers = callbacks;
        this.experimentManager = experimentManager;
        this.retentionPolicy = retentionPolicy;
        this.flagStore = flagStore;
        this.deviceId = deviceId;
        this.apiKey = apiKey;
        this.context = context;
        this.timeProvider = timeProvider;

        Log2.logInfo(TAG, strings[5]);
        // When the default config already has a record, it becomes active at once, and
        // hasPendingChanges is true from construction onward.
        defaultStore = new CacheStore(defaultConfig, context, true);
        if (defaultStore.getRecord() != null) {
            this.activeStore = defaultStore;
            defaultStore.refresh();
        }

        // If any bind lookup throws, the error is logged and the constructor finishes with channel
        // left null.
        try {
            channel = new BridgeBuilder(this)
                    .bind(strings[3], ConfigStore.class.getDeclaredMethod(
                    "", Map.class, Map.class,
                    Map.class, Map.class, Set.class, Set.class,
                    List.class))
                    .bind(strings[7], ConfigStore.class.getDeclaredMethod(
                        ""))
                    .bind(strings[4], ConfigStore.class.getDeclaredMethod(
                        "", Map.class))
                    .build(context.getDispatcher());
        } catch (NoSuchMethodException noSuchMethod) {
            Log2.forceError(TAG, strings[6], noSuchMethod);
        }
    }

    @Override
    public synchronized long computeChecksum() {
        // Experiment ids are fed in before flag names, and the order changes the result. With no
        // snapshot, two empty sets are serialized, so a checksum is still produced.
        Adler32 adler = new Adler32();

        Set<Long> allExperiments = new HashSet<Long>();
        Set<String> allFeatureFlags = new HashSet<String>();
        if (snapshot != null) {
            allExperiments = snapshot.getExperimentIds();
            allFeatureFlags = snapshot.getFeatureFlagNames();
        }

        Checks.update(adler, Checks.serialize(allExperiments));
        Checks.update(adler, Checks.serialize(allFeatureFlags));

        return adler.getValue();
    }

    /**
     * With no pending changes, the record goes through enqueue as a non-event. Otherwise only the
     * base store is written and the active default store is left alone, so the record becomes
     * visible once revert switches back.
     */
    public synchronized void onFetched(ExperimentState experiment, String keysHash, String etag, ConfigSnapshot sdkState, Set<Long> selectedIds, TargetingContext targetingContext) {
        if (!hasPendingChanges()) {
            enqueue(experiment, keysHash, etag, false, sdkState, selectedIds, targetingContext);
            return;
        }

        ConfigRecord diff = new ConfigRecord(apiKey, keysHash, etag, context.getClock().now(), experiment, selectedIds);

        baseStore.save(diff);
    }

    public synchronized void loadResults(final ConfigSnapshot sdkState, final Set<Long> selectedIds, final TargetingContext targetingContext, final Runnable complete) {
        // This method has three outcomes: apply an experiment state, restore a snapshot from the
        // source provider, or run complete directly when there is no record.
        ConfigRecord config = activeStore.getRecord();

        if (config != null) {
            final Configuration basisContext = config.getTarget();
            if (basisContext instanceof ExperimentState) {
                // The ApplyStateTask is wrapped with a copy of the subscribers by createTask and
                // run on the calling thread.
                dispatchCallback(basisContext, new ApplyStateTask(this, basisContext, sdkState, config, selectedIds, targetingContext, complete));
            } else {
                // For a target that is not an experiment state, the snapshot is parsed from the
                // source provider and not derived from the record.
                snapshot = SnapshotParser.parse(sourceProvider.load(), context);
                dispatchCallback(basisContext, new SnapshotRestoredTask(this, complete));
            }
        } else {
            Log2.forceDebug(TAG, strings[10]);
            // No record means nothing to apply, so the completion callback runs immediately on the
            // caller's thread.
            complete.run();
        }
    }

    private synchronized void applyState(Configuration basisContext, ConfigSnapshot sdkState, ConfigRecord config, Set<Long> selectedIds, TargetingContext targetingContext) {
        ConfigRecord oldConfig = getCurrentRecord();
        if (oldConfig != null) {
            // Only a strictly higher current version blocks the update. With a current version of
            // 5, an incoming 5 is processed and an incoming 4 is dropped. Without a current
            // record, the update always proceeds.
            if (oldConfig.getTarget().getVersion() > basisContext.getVersion()) {
                // This isn't newer than the active experiment version
                return;
            }
        }

        processResponse((ExperimentState) basisContext, sdkState, config, selectedIds, targetingContext);
    }

    /**
     * This wraps the runnable in a LifecycleCallbackTask, while createTask below uses
     * LifecycleNotifyTask; enqueue uses the first and loadResults the second.
     */
    private static Runnable createCallback(final Configuration experiment, final ListCopy<Lifecycle> callbacks, final Runnable runnable) {
        return new LifecycleCallbackTask(callbacks, runnable, experiment);
    }

    static Runnable createTask(final Configuration experiment, final ListCopy<Lifecycle> callbacks, final Runnable runnable) {
        return new LifecycleNotifyTask(callbacks, runnable, experiment);
    }

    private void dispatchCallbackAsync(final Configuration config, final Runnable task) {
        ListCopy<Lifecycle> lifecycles = ListCopy.of(subscribers);
        // The wrapper's run is called directly on the current thread, with no posting to the
        // dispatcher at this level.
        createCallback(config, lifecycles, task).run();
    }

    private void dispatchCallback(final Configuration config, final Runnable task) {
        ListCopy<Lifecycle> lifecycles = ListCopy.of(subscribers);
        createTask(config, lifecycles, task).run();
    }

    void release() {
        // Both guards must pass before the retry count changes. A call outside the service
        // process, or with no pending changes, leaves retryCount as it is.
        if (!context.getDispatcher().isServiceProcess()) {
            return;
        }
        if (!hasPendingChanges()) {
            return;
        }
        // The second failure reverts to the base store, the first one refreshes the active store
        retryCount += 1;
        // First call: count 1, refresh the active store. Second call: count 2, revert. Third and
        // later calls: count 3 or more, and neither branch runs until persist resets the count.
        if (retryCount == 2) {
            revert();
        } else if (retryCount == 1)
        {
            activeStore.refresh();
        }
    }

    public void persist(final ExperimentState state) {
        // Switching stores, refreshing and clearing happen under the lock. The event and channel
        // call below run outside it, though computeChecksum takes the lock again.
        synchronized (this) {
            retryCount = 0;
            Log2.logInfo(TAG, strings[15]);
            activeStore = defaultStore;
            activeStore.refresh();
            // Clearing follows the refresh, so the default store ends up emptied after reloading.
            activeStore.clear();
        }
        // The event is sent with an empty keys hash and a null etag, because a pushed state has no
        // record of its own.
        experimentManager.submitEvent(state, "", null, true);

        try {
            if (channel != null)
                channel.call(strings[14], computeChecksum(), JsonUtils.toMap(state.toJson()));
        } catch (JSONException jsonException) {
            Log2.forceWarning(TAG, strings[16], jsonException);
            context.getErrorReporter().report(ErrorType.STORAGE_ERROR, jsonException);
        }
    }

    public void revert() {
        Configuration basisState = null;
        ConfigRecord persisted = null;
        synchronized (this) {
            // The store being left is refreshed before the switch, and the base record is read
            // under the same lock so it matches the store now active.
            activeStore.refresh();
            activeStore = baseStore;
            persisted = activeStore.getRecord();
            if (persisted != null) {
                basisState = persisted.getTarget();
            }
        }
        // basisState is non-null only when persisted was non-null, so persisted can be read safely
        // inside this branch.
        if (basisState instanceof ExperimentState) {
            experimentManager.submitEvent(
                (ExperimentState) basisState,
                persisted.getKeysHash(),
                persisted.getEtag(),
                true);
        }
        // The channel is sent a single null argument together with the new checksum.
        if (channel != null)
            channel.call(strings[11], computeChecksum(),
                new Object[] { null });
    }

    public void handleResponse(Map<Object, Object> json) {
        // A null map counts as a request to fall back to the base store.
        if (json == null) {
            revert();
            return;
        }

        ExperimentState exp = null;
        try {
            exp = ExperimentState.fromJson(
                JsonUtils.toJsonObject(json),
                context);
        } catch (JSONException jsonException) {
            Log2.forceWarning(TAG, strings[0], jsonException);
            context.getErrorReporter().report(ErrorType.STORAGE_ERROR, jsonException);
        }
        if (exp != null) {
            persist(exp);
        }
    }

    synchronized void enqueue(ExperimentState experiment, String keysHash, String etag, boolean event, ConfigSnapshot sdkState, Set<Long> selectedIds, TargetingContext targetingContext) {
        ConfigRecord config = activeStore.getRecord();

        // The new record is stamped with the context clock's current time, not with timeProvider.
        ConfigRecord append = new ConfigRecord(apiKey, keysHash, etag, context.getClock().now(), experiment, selectedIds);

        // An event always forces full processing through the subscribers. Otherwise isNewer
        // decides, and a record that is not newer only replaces the stored one without recomputing
        // the snapshot.
        if (event || isNewer(config, append)) {
            final int version = experiment.getVersion();
            dispatchCallbackAsync(experiment, new ProcessStateTask(this, version, append, experiment, sdkState, selectedIds, targetingContext));
        } else {
            activeStore.save(append);
        }
    }

    private static Map<String, Map<Object, Object>> serializeEntries(Map<String, NamedValue> entries) {
        Map<String, Map<Object, Object>> json = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, NamedValue> entry : entries.entrySet()) {
            json.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return json;
    }

    private Map<String, NamedValue> deserializeEntries(Map<String, Map<Object, Object>> json) throws JSONException {
        Map<String, NamedValue> entries = new HashMap<String, NamedValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : json.entrySet()) {
            try {
                // A ClassCastException from the cast is turned into a JSONException, so
                // restoreState's existing handler catches it.
                entries.put(entry.getKey(), (NamedValue) Flags.fromJson(JsonUtils.toJsonObject(entry.getValue()), context));
            } catch (ClassCastException classCastException) {
                throw new JSONException(classCastException.getMessage());
            }
        }
        return entries;
    }

    private synchronized void restoreState(Map<Object, Object> savedAppConfig, Map<String, Map<Object, Object>> savedFeatureFlags, Map<String, Map<Object, Object>> savedForcedFeatureFlags, Map<String, Long> savedPendingIntervenedExperiments, Set<Long> savedAssociatedExperiments, Set<String> savedAssociatedFeatureFlags, List<Object> savedAllExperimentDetails) {
        try {
            // The snapshot is replaced only if every argument converts. On any exception the
            // previous snapshot is kept and the error is reported.
            snapshot = new ExperimentsState(
                ConfigRecord.fromJson(JsonUtils.toJsonObject(savedAppConfig), context),
                deserializeEntries(savedFeatureFlags),
                deserializeEntries(savedForcedFeatureFlags),
                savedPendingIntervenedExperiments,
                savedAssociatedExperiments,
                savedAssociatedFeatureFlags,
                ExperimentDetails.fromJsonArray(JsonUtils.toJsonArray(savedAllExperimentDetails)));
        } catch (JSONException jsonException) {
            Log2.forceWarning(TAG, strings[2], jsonException);
            context.getErrorReporter().report(ErrorType.STORAGE_ERROR, jsonException);
        } catch (ApiException invalidRecord) {
            Log2.forceWarning(TAG, strings[1], invalidRecord);
            context.getErrorReporter().report(ErrorType.STORAGE_ERROR, invalidRecord);
        }
    }

    private synchronized void storeState(ConfigRecord appConfig, Map<String, NamedValue> featureFlags, Map<String, NamedValue> forcedFeatureFlags, Map<String, Long> pendingIntervenedExperiments, Set<Long> associatedExperiments, Set<String> associatedFeatureFlags, List<ExperimentDetails> allExperimentDetails) {
        // The snapshot is assigned before the channel call, so the checksum sent covers this new
        // state.
        snapshot = new ExperimentsState(appConfig, featureFlags, forcedFeatureFlags, pendingIntervenedExperiments, associatedExperiments, associatedFeatureFlags, allExperimentDetails);
        try {
            if (channel != null)
                channel.call(strings[13], computeChecksum(),
                    JsonUtils.toMap(appConfig.toJson()),
                    serializeEntries(featureFlags),
                    serializeEntries(forcedFeatureFlags),
                    pendingIntervenedExperiments,
                    associatedExperiments,
                    associatedFeatureFlags,
                    JsonUtils.toList(ExperimentDetails.toJsonArray(allExperimentDetails)));
        } catch (JSONException jsonException) {
            Log2.forceWarning(TAG, strings[12], jsonException);
            context.getErrorReporter().report(ErrorType.STORAGE_ERROR, jsonException);
        }
    }

    private synchronized void processResponse(ExperimentState experiment, ConfigSnapshot sdkState, ConfigRecord config, Set<Long> selectedIds, TargetingContext targetingContext) {
        // This starts from the caller's variant list, and variants left unassigned by this pass
        // are appended to it further down.
        List<Record> unassigned = new ArrayList<Record>(sdkState.getVariantList());
        Map<Long, Record> variants = sdkState.getVariantsById();
        // The flag store is updated first because the targeting context below is built from its
        // flags, together with the current time and this experiment's version.
        this.flagStore.update(experiment.getFlagDefinitions(), targetingContext);
        TargetingContext targeting = targetingContext.withFlags(this.flagStore.getFlags()).withTime(timeProvider.now()).withVersion(experiment.getVersion());
        Map<String, NamedValue> featureFlags = new HashMap<String, NamedValue>();
        Map<String, NamedValue> forcedFeatureFlags = new HashMap<String, NamedValue>();
        Map<String, Long> pendingIntervenedExperiments = new HashMap<String, Long>();
        Map<Long, Record> assignedVariants = new HashMap<Long, Record>();
        Set<Long> associatedExperiments = new HashSet<Long>();
        List<ExperimentDetails> allExperimentDetails = new ArrayList<ExperimentDetails>();
        ResultCollector results = ResultCollector.create();
        // Computed once and reused by every detail rule below.
        boolean conditionsFailed = !allMatch(experiment.getConditions(), targeting);

        // Default or forced flags are collected only when no experiment ids were selected.
        if (selectedIds.isEmpty()) {
            collectDefaultFlags(experiment, forcedFeatureFlags, pendingIntervenedExperiments, allExperimentDetails, targeting, context);
        }
        Set<String> associatedFeatureFlags = collectFeatureFlags(experiment, selectedIds, targeting);
        collectVariants(experiment, variants, assignedVariants, featureFlags, associatedExperiments, pendingIntervenedExperiments,
                allExperimentDetails, results, selectedIds, targeting, deviceId, context);

        for (RuleDefinition rule : experiment.getDetailRules()) {
            // A rule is included if any setting condition matches, or if all target conditions
            // match and the experiment's own conditions passed. An empty setting list never
            // matches on its own.
            if (anyMatch(rule.getSettingConditions(), targeting)
                    || (allMatch(rule.getTargetConditions(), targeting) && !conditionsFailed)) {
                allExperimentDetails.add(rule.toGroup());
            }
        }

        // Variants that were not assigned in this pass stay pending
        for (Map.Entry<Long, Record> entry : variants.entrySet()) {
            if (!assignedVariants.containsKey(entry.getKey())) {
                unassigned.add(entry.getValue());
            }
        }

        // Results are recorded, then the state is stored and sent, and only then is the new
        // snapshot published, with -1L as its third value.
        retentionPolicy.record(results.getResults());
        storeState(config, featureFlags, forcedFeatureFlags, pendingIntervenedExperiments, associatedExperiments, associatedFeatureFlags, allExperimentDetails);
        publishSnapshot(new ConfigSnapshot(assignedVariants, unassigned, -1L));
        Log2.logVerbose(TAG, strings[9] + associatedFeatureFlags);
        Log2.logDebug(TAG, strings[8]);
    }

    // True if any condition evaluates to true
    private static boolean anyMatch(List<Condition> conditions, TargetingContext targeting) {
        for (Condition condition : conditions) {
            // A null result counts as no match, the same as false.
            Boolean result = condition.evaluate(targeting);
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }

    // True if there are no conditions or all of them evaluate to true
    private static boolean allMatch(List<Condition> conditions, TargetingContext targeting) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            // A null result fails the whole check. For example, results of true, null and true
            // give false.
            Boolean result = condition.evaluate(targeting);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> collectFeatureFlags(ExperimentState experiment, Set<Long> experimentIds, TargetingContext targeting) {
        // The same filter instances go to both the collector and the visitor, so both use the same
        // id and targeting decisions.
        FlagNameCollector collector = new FlagNameCollector();
        IdSetCondition experimentFilter = new IdSetCondition(experimentIds);
        FlagNameCollector.setExperimentFilter(collector, experimentFilter);
        TargetingFilter targetingFilter = new TargetingFilter(targeting);
        FlagNameCollector.setTargetingFilter(collector, targetingFilter);
        FlagVisitor visitor = new FlagVisitor(collector);
        visitor.addFilter(experimentFilter);
        visitor.addFilter(targetingFilter);
        experiment.accept(visitor);
        return FlagNameCollector.getNames(collector);
    }

    private static void collectVariants(ExperimentState experiment, Map<Long, Record> variants, Map<Long, Record> assignedVariants,
            Map<String, NamedValue> featureFlags, Set<Long> associatedExperiments, Map<String, Long> pendingIntervenedExperiments,
            List<ExperimentDetails> allExperimentDetails, ResultCollector results, Set<Long> experimentIds, TargetingContext targeting,
            String deviceId, SdkContext context) {
        VariantCollector variantCollector = new VariantCollector(variants, assignedVariants, associatedExperiments, featureFlags,
                pendingIntervenedExperiments, allExperimentDetails, context);
        VariantFilter variantFilter = new VariantFilter();
        ResultRecorder resultRecorder = new ResultRecorder(results);
        // The variant filter comes first, and what it passes goes on to the collector and the
        // result recorder.
        CompositeHandler handler = new CompositeHandler(variantFilter, new CompositeHandler(variantCollector, resultRecorder));
        TargetingFilter targetingFilter = new TargetingFilter(targeting);
        ParentFilter parentFilter = new ParentFilter();
        StateFilter stateFilter = new StateFilter();
        IdSetCondition experimentFilter = new IdSetCondition(experimentIds);
        AllocationFilter allocationFilter = new AllocationFilter();
        ExperimentVisitor visitor = new ExperimentVisitor(deviceId, handler);
        // All filters are added before they are linked to each other, and all links are made
        // before accept, since accept is where they are used.
        visitor.addFilter(targetingFilter);
        visitor.addFilter(experimentFilter);
        visitor.addFilter(parentFilter);
        visitor.addFilter(stateFilter);
        visitor.addFilter(allocationFilter);
        StateFilter.setParentFilter(stateFilter, parentFilter);
        StateFilter.setTargetingFilter(stateFilter, targetingFilter);
        StateFilter.setExperimentFilter(stateFilter, experimentFilter);
        // The parent filter holds the visitor that uses it.
        ParentFilter.setVisitor(parentFilter, visitor);
        VariantFilter.setTargetingFilter(variantFilter, targetingFilter);
        VariantFilter.setExperimentFilter(variantFilter, experimentFilter);
        VariantFilter.setStateFilter(variantFilter, stateFilter);
        ResultRecorder.setStateFilter(resultRecorder, stateFilter);
        VariantCollector.setAllocationFilter(variantCollector, allocationFilter);
        VariantCollector.setStateFilter(variantCollector, stateFilter);
        experiment.accept(visitor);
    }

    private static void collectDefaultFlags(ExperimentState experiment, Map<String, NamedValue> forcedFeatureFlags,
            Map<String, Long> pendingIntervenedExperiments, List<ExperimentDetails> allExperimentDetails, TargetingContext targeting,
            SdkContext context) {
        DefaultFlagCollector collector = new DefaultFlagCollector(forcedFeatureFlags, pendingIntervenedExperiments, allExperimentDetails, context);
        FlagFilter flagFilter = new FlagFilter();
        DefaultFlagCollector.setFlagFilter(collector, flagFilter);
        TargetingFilter targetingFilter = new TargetingFilter(targeting);
        DefaultFlagCollector.setTargetingFilter(collector, targetingFilter);
        // Targeting is added as a filter before the flag filter.
        experiment.accept(new DefaultFlagVisitor(collector).addFilter(targetingFilter).addFilter(flagFilter));
    }

    // Whether the candidate record has to be applied instead of just replacing the stored one
    private static boolean isNewer(ConfigRecord current, ConfigRecord candidate) {
        // Applies these checks in order: no current record, a higher candidate version, a current
        // target that is not an experiment state, a different keys hash, or a different app key.
        // For example, current and candidate both at version 3 with equal hash and key give false.
        if (current == null) {
            return true;
        }
        if (candidate.getTarget().getVersion() > current.getTarget().getVersion()) {
            return true;
        }
        if (!(current.getTarget() instanceof ExperimentState)) {
            return true;
        }
        if (!candidate.getKeysHash().equals(current.getKeysHash())) {
            return true;
        }
        if (!candidate.getAppKey().equals(current.getAppKey())) {
            return true;
        }
        return false;
    }

    public synchronized void addObserver(ConfigObserver observer) {
        // The add is synchronized on this object even though the list is copy-on-write.
        observers.add(observer);
    }

    private synchronized void publishSnapshot(ConfigSnapshot sdkState) {
        // The observer update is posted to a background thread, and the channel call follows
        // without waiting for it.
        context.getDispatcher().post(ThreadType.BACKGROUND, new ResultsUpdater(this, sdkState));
        if (channel != null)
            channel.call(strings[17], computeChecksum());
    }

    private synchronized void scheduleObserverUpdate() {
        // This only posts a WorkerTask to a background thread and returns before it runs.
        context.getDispatcher().post(ThreadType.BACKGROUND, new WorkerTask(this));
    }

    final synchronized boolean hasPendingChanges() {
        // A reference comparison, true only while the default store is active.
        return activeStore != baseStore;
    }

    public synchronized ConfigRecord getCurrentRecord() {
        return activeStore.getRecord();
    }

    public synchronized Set<Long> getExperimentIds() {
        if (snapshot != null) {
            return snapshot.getExperimentIds();
        }
        // The untyped empty set is returned when no snapshot exists yet.
        return Collections.EMPTY_SET;
    }

    public synchronized ExperimentsState getSnapshot() {
        return snapshot;
    }

    /**
     * Package-visible route to the private applyState; its raw Set parameter means the element
     * type is not checked at compile time.
     */
    static void applyStateFor(ConfigStore store, Configuration basisContext, ConfigSnapshot sdkState, ConfigRecord config, Set selectedIds, TargetingContext targetingContext) {
        store.applyState(basisContext, sdkState, config, selectedIds, targetingContext);
    }

    static Runnable createCallbackFor(Configuration experiment, ListCopy callbacks, Runnable runnable) {
        return createCallback(experiment, callbacks, runnable);
    }

    /**
     * Package-visible route to the private processResponse, with the same raw Set parameter.
     */
    static void processResponseFor(ConfigStore store, ExperimentState experiment, ConfigSnapshot sdkState, ConfigRecord config, Set selectedIds, TargetingContext targetingContext) {
        store.processResponse(experiment, sdkState, config, selectedIds, targetingContext);
    }

    /** Re-reads the stored configuration record, which another process may have written. */
    @Override
    public synchronized void refresh() {
        // Only the base store is reloaded, even while the default store is active.
        baseStore.refresh();
    }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onResume() { }
}
