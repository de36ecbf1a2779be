/*
 * Coordinates the experiment configuration for one app key and user. It keeps the chosen
 * experiment ids, the filtered attributes, metrics and pending tracking events, and hands
 * targeting input to a ConfigStore that loads and caches results. A refresh builds a
 * TargetingContext from attributes, feature flags, history, plugin sets and retention state, and
 * starts a load with the current selection. handleRefreshed and syncState update enrollment
 * records and send enrollment and removal events; syncState also queues the next sync and refresh.
 * Enrollment, metric and event calls record into the metrics store and event tracker and then ask
 * the dispatcher to send. Most state is guarded by the instance monitor, and a volatile shutdown
 * flag makes most entry points return early.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ExperimentManager
{
    // Encoded string table, decoded when the class is loaded.
    private static final String[] STRINGS;
    static final String logTag;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once here, and later code reads STRINGS by position; both arrays
        // have the same length, so an index that is valid for one is valid for the other.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        logTag = ExperimentManager.class.getSimpleName();
    }

    /**
     * Each character is XOR-ed with keyAt of its own position, so the key pattern repeats every
     * five characters. The result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
        }
        return new String(chars).intern();
    }

    /**
     * The value depends only on the position modulo five: positions 0, 5 and 10 take the first
     * case, position 7 takes case 2, and every position of 4 or more past a multiple of five takes
     * the default.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 9;
            case 1:
                return 120;
            case 2:
                return 121;
            case 3:
                return 79;
            default:
                return 66;
        }
    }

    final boolean enabled;
    /**
     * Volatile, so the unsynchronized early checks in methods such as enrollById, logMetric and
     * getVariant see a shutdown that another thread set while holding the lock.
     */
    volatile boolean shutdown = false;
    final Clock clock;
    private final CacheStore cacheStore;
    private final ConfigStore experimentRepository;
    final SyncManager eventTracker;
    final EventDispatcher eventDispatcher;
    private final HistoryStore historyStore;
    final MetricsStore metricsStore;
    private final AttributeFilter attributeFilter;
    private final FeatureFlagStore featureFlags;
    private final SdkRegistry sdkRegistry;
    private final EnrollmentStore enrollmentStore;
    private final boolean reflectionEnabled;
    private final String appKey;
    private final String userId;
    private final Context context;
    /**
     * Used for SubmitEventTask and ExperimentRunTask, so that work is handed off instead of
     * running inside the caller's synchronized block.
     */
    final SerialExecutor executor;
    /**
     * Copy-on-write lists let notifyObservers, notifyIdChanged and notifyEvent iterate without the
     * lock while other threads add listeners; each loop walks the snapshot taken when it began.
     */
    List<Callback> observers = new java.util.concurrent.CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private List<EventListener> eventListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final AttributeProvider attributeProvider;
    /**
     * Ids enrolled during the current sync period. syncState clears the set, so enrollByName and
     * enrollById send an id's enrollment event at most once until the next sync.
     */
    private final Set<Long> activeExperimentIds = new HashSet<>();
    private CounterReporter counterReporter;
    /**
     * Changed only in the service process, or when no counter reporter exists; when it returns to
     * zero, the repository is released.
     */
    private int runCount = 0;
    private SdkContext settings;
    private RetentionPolicy retentionPolicy;

    /**
     * Restored from the cached record in the constructor, written back by persist after each add,
     * remove or clear, and passed to every load and enqueue.
     */
    private final Set<Long> selectedExperimentIds;
    // ----- Reflection members -----
    private Method trackAttributesMethod = null;
    private Method trackParticipationMethod = null;
    private Apptimize.OnExperimentRunListener runListener;

    public ExperimentManager(CacheStore cacheStore,
                              SyncManager eventTracker,
                              HistoryStore historyStore,
                              MetricsStore metricsStore,
                              AttributeFilter attributeFilter,
                              FeatureFlagStore featureFlags,
                              SdkRegistry sdkRegistry,
                              EnrollmentStore enrollmentStore,
                              Apptimize.OnExperimentRunListener runListener,
                              List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                              AttributeProvider attributeProvider,
                              String userId,
                              String appKey,
                              Map<String, Object> userAttributes,
                              Map<String, Object> sdkAttributes,
                              ConfigSource initialState,
                              ConfigSource savedState,
                              Lifecycle lifecycle,
                              EventDispatcher eventDispatcher,
                              Context context,
                              SdkContext settings,
                              RetentionPolicy retentionPolicy,
                              boolean enabled,
                              boolean reflectionEnabled)
    {
        this.clock = settings.getClock();
        this.cacheStore = cacheStore;
        this.eventTracker = eventTracker;
        this.historyStore = historyStore;
        this.metricsStore = metricsStore;
        this.attributeFilter = attributeFilter;
        this.featureFlags = featureFlags;
        this.sdkRegistry = sdkRegistry;
        this.enrollmentStore = enrollmentStore;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.userId = userId;
        this.eventDispatcher = eventDispatcher;
        this.context = context;
        this.settings = settings;
        this.runListener = runListener;
        // A null list is accepted and leaves processedListeners empty.
        if (processedListeners != null) { this.processedListeners.addAll(processedListeners);}
        this.enabled = enabled;
        this.retentionPolicy = retentionPolicy;
        this.reflectionEnabled = reflectionEnabled;
        executor = new SerialExecutor(Schedulers.callbacks);

        this.loadReflectionMethods();
        try {
            counterReporter = new CounterReporterBuilder(this)
                    .withMethod(STRINGS[41], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(settings.getDispatcher());
        } catch (NoSuchMethodException e) {
            // If the lookup fails, counterReporter stays null and adjustRunCount counts locally in
            // every process.
            Log2.forceError(logTag, STRINGS[43], e);
        }

        sdkRegistry.addListener(new RegistryListener(this));

        List<Lifecycle> callbackSchedulers = new ArrayList<>();
        callbackSchedulers.add(new ThreadDispatcher(retentionPolicy));
        callbackSchedulers.add(sdkRegistry.getScheduler());
        callbackSchedulers.add(lifecycle);

        this.experimentRepository = new ConfigStore(
                cacheStore,
                initialState,
                savedState,
                callbackSchedulers,
                this,
                retentionPolicy,
                featureFlags,
                userId,
                appKey,
                settings,
                settings.getClock()
        );

        // Register this manager with the event dispatcher.
        this.eventDispatcher.register(this);
        // Observe repository updates.
        experimentRepository.addObserver(new ExperimentsProcessedDispatcher(this));

        // With no cached record the selection starts empty, and persist only saves once the cache
        // holds a record.
        ConfigRecord appState = cacheStore.getRecord();
        if (appState != null) {
            selectedExperimentIds = appState.getSelectedIds();
            Log2.forceInfo(logTag, STRINGS[42] + selectedExperimentIds.toString());
        } else {
            selectedExperimentIds = new HashSet<Long>();
        }

        // The first load runs after selectedExperimentIds is set, because loadResults reads it.
        this.refresh(userAttributes, sdkAttributes);
    }

    /**
     * addSelectedId, removeSelectedId and clearSelectedIds call this with empty maps, so no
     * attribute changes, but a new load with the updated selection starts.
     */
    synchronized void refresh(Map<String, Object> userAttributes, Map<String, Object> sdkAttributes) {
        this.refreshWithCallback(userAttributes, sdkAttributes, new RefreshCallback(this));
    }

    private synchronized void refreshWithCallback(final Map<String, Object> userAttributes, final Map<String, Object> sdkAttributes, final Runnable callback) {
        // The non-short-circuit | applies both the USER and the SDK maps even when the first
        // already reports a change. With ||, a changed USER map would leave the SDK map unapplied.
        final boolean localMetricsAttrsOverriddenByApp = this.attributeFilter.apply(AttributeType.USER, userAttributes) | this.attributeFilter.apply(AttributeType.SDK, sdkAttributes);

        final ConfigSnapshot now = this.metricsStore.now();
        // The completion carries the override flag and the clock time taken when the load was
        // requested.
        this.experimentRepository.loadResults(
                now,
                this.selectedExperimentIds,
                this.buildRequestContext(),
                new RefreshCompletion(this, localMetricsAttrsOverriddenByApp, clock.now(), callback));
    }

    synchronized void handleRefreshed(final boolean localMetricsAttrsOverriddenByApp, final long now) {
        Log2.logDebug(logTag, STRINGS[44]);

        // The snapshot is null before any configuration has loaded, so the enrollment store is
        // only updated once one exists.
        ExperimentsState experiments = this.getExperimentSnapshot();
        if (experiments != null) {
            this.enrollmentStore.update(experiments);
        }

        // When app-supplied attributes overrode local ones, a removal is sent for every currently
        // enrolled id.
        if (localMetricsAttrsOverriddenByApp) {
            eventTracker.sendRemoval(this.getEnrolledIds());
        }

        // Send queued events when the refresh time is newer than the last metrics change or events are pending.
        if (now > this.metricsStore.getLastChange() || eventTracker.hasPending()) {
            this.eventDispatcher.sendQueuedEvents();
        }
    }

    synchronized void submitEvent(ExperimentState state, String eventName, String pageName, boolean isCount) {
        if (this.shutdown) return;

        this.experimentRepository.enqueue(state, eventName, pageName, isCount, this.metricsStore.now(), this.selectedExperimentIds, this.buildRequestContext());
    }

    void submitEventAsync(final ExperimentState state, final String eventName, final String pageName, final boolean isCount) {
        this.executor.execute(new SubmitEventTask(this, state, eventName, pageName, isCount));
    }

    public synchronized  void submitEventWithoutFlag(ExperimentState state, String eventName, String pageName) {
        if (this.shutdown) return;

        experimentRepository.onFetched(state, eventName, pageName, metricsStore.now(), this.selectedExperimentIds, this.buildRequestContext());
    }


    public synchronized void submit(ExperimentState state) {
        if (this.shutdown) return;

        experimentRepository.persist(state);
    }

    public synchronized void flush() {
        if (this.shutdown) return;

        experimentRepository.revert();
    }
    synchronized void syncState(final boolean localMetricsAttrsOverriddenByApp, long currentTime) {
        // Clearing starts a new period in which each id's enrollment event can be sent once again.
        this.activeExperimentIds.clear();
        // With overridden attributes, -1 is sent in place of the current target's release hash.
        if (localMetricsAttrsOverriddenByApp) {
            eventTracker.sendEnrolled(-1, this.getEnrolledIds());
        } else {
            eventTracker.sendEnrolled(
                    this.getCurrentState().getTarget().getReleaseHash(),
                    this.getEnrolledIds()
            );
        }
        enrollmentStore.update(this.getExperimentSnapshot());
        this.metricsStore.updateTimes(currentTime);
        Map<String, Object> attributeProviderAttributes;
        // A provider that throws is logged and treated as supplying no attributes, so the sync
        // still sends events and schedules the next rounds.
        try {
            attributeProviderAttributes = this.attributeProvider.getAttributes();
        } catch (RuntimeException e) {
            Log2.logError(logTag, STRINGS[54], e);
            attributeProviderAttributes = new HashMap<>();
        }
        // If the provider's attributes change the filtered set, a removal is sent for the enrolled
        // ids.
        if (this.attributeFilter.apply(AttributeType.PROVIDER, attributeProviderAttributes)) {
            eventTracker.sendRemoval(this.getEnrolledIds());
        }

        // Pending events are sent first, then the next sync and refresh are queued on the
        // background scheduler.
        this.eventDispatcher.sendEventsAsync();
        this.scheduleSync();
        this.scheduleRefresh();
    }

    synchronized final void scheduleSync() {
        Schedulers.background.submit(new ScheduledCallbackTask(this));
    }

    final synchronized void scheduleRefresh() {
        Schedulers.background.submit(new RefreshTask(this));
    }


    /**
     * Build a RequestContext from the current attributes, feature flags, history and plugin sets.
     * @return RequestContext for the current state.
     */
    synchronized final TargetingContext buildRequestContext() {
        // Stays 0 when no record is loaded yet; otherwise it is the current target's release hash.
        int lastAppReleaseHash = 0;
        if (this.getCurrentState() != null) {
            lastAppReleaseHash = this.getCurrentState().getTarget().getReleaseHash();
        }

        return new TargetingContext(
        this.attributeProvider,
                this.getSdkAttributes(),
                this.getAttributes(),
                this.getFeatureFlags(),
        this.getHistory(),
        this.getPluginSets(),
        this.retentionPolicy.getState(),
        lastAppReleaseHash);
    }

    /**
     * The set ignores a duplicate id, but the refresh and persist still run. The same sequence of
     * change, load, then save to the cached record holds for remove and clear.
     */
    public synchronized void addSelectedId(Long testId) {
        if (this.shutdown) return;

        selectedExperimentIds.add(testId);
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persist();
    }

    public synchronized void removeSelectedId(Long testId) {
        if (this.shutdown) return;

        selectedExperimentIds.remove(testId);
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persist();
    }

    public synchronized void clearSelectedIds() {
        if (this.shutdown) return;

        selectedExperimentIds.clear();
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persist();
    }

    /** Tells the observers (the editor link, the visual changes) that the experiments changed. */
    void notifyObservers() {
        for (Callback observer : observers) {
            observer.invoke();
        }
    }

    public synchronized void addObserver(Callback callback) {
        observers.add(callback);
    }

    public synchronized void addEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public synchronized void persist() {
        if (this.shutdown) return;

        // Without a cached record there is nothing to attach the selection to, so it is logged and
        // kept only in memory.
        ConfigRecord appState = cacheStore.getRecord();
        if (appState == null) {
            Log2.logError(logTag, STRINGS[51]);
            return;
        }
        ConfigRecord updatedAppInfo = appState.withSelectedIds(this.selectedExperimentIds);
        cacheStore.save(updatedAppInfo);
    }

    public synchronized void saveTimestamp() {
        if (this.shutdown) return;

        // Stamps the cached record with the clock's time, which getCachedId reads back; a missing
        // record is only logged.
        ConfigRecord appState = cacheStore.getRecord();
        if (appState == null) {
            Log2.logError(logTag, STRINGS[34]);
            return;
        }
        ConfigRecord updatedAppInfo = appState.withTimestamp(clock.now());
        cacheStore.save(updatedAppInfo);
    }

    public synchronized Long getCachedId() {
        ConfigRecord appInfo = cacheStore.getRecord();
        // Null when no record is cached.
        return appInfo != null ? appInfo.getTimestamp() : null;
    }

    // Invoked by reflection through the counter reporter.
    void adjustRunCount(Integer deltaRunCount) {
        Log2.logDebugLocal(logTag, STRINGS[55] + deltaRunCount);
        // Outside the service process, the delta is forwarded through the counter reporter instead
        // of being counted here; a null reporter falls back to local counting.
        if (!settings.getDispatcher().isServiceProcess() && counterReporter != null) {
            counterReporter.report(STRINGS[56], deltaRunCount);
            return;
        }
        // runCount starts at 0, so deltas of +1, +1 and then -2 bring it back to 0 and release the
        // repository.
        runCount += deltaRunCount;
        Log2.logDebugLocal(logTag, STRINGS[57] + runCount);
        if (runCount == 0) {
            synchronized (this) {
                this.experimentRepository.release();
            }
        }
    }

    public synchronized void removeAttribute(String key) {
        // Removal means setting the USER value to null, through the same path as setAttribute.
        this.setAttributeOfType(AttributeType.USER, key, null);
    }

    public void registerHook(InitHook hook) {
        hook.register(new LifecycleCallbacks(this));
    }

    public void enqueueRecords(List<AttributeMap> internalRecords) {
        if (this.shutdown) return;

        eventTracker.sendBatch(internalRecords);
    }

    public void removeRecords(List<AttributeMap> records) {
        if (this.shutdown) return;

        eventTracker.onBatch(records);
    }

    public NamedValue getVariant(String key) {
        if (this.shutdown) return null;

        // testId is set inside the lock, but the listeners are told in finally, outside it. They
        // hear of the id whenever the key maps to one, even when the key has no flag or variable
        // value and null is returned.
        Long testId = null;
        try {
            synchronized (this) {
                ExperimentsState state = this.getExperimentSnapshot();
                if (state == null) {
                    return null;
                }

                testId = state.getIds().get(key);
                // A flag value wins over a variable value with the same key.
                NamedValue flag = state.getFlagValues().get(key);
                if (flag != null) {
                    return flag;
                }

                NamedValue value = state.getVariableValues().get(key);
                if (value != null) {
                    if (value instanceof ExperimentVariant) {
                        Log2.logVerbose(logTag, STRINGS[32] + Flags.describe(key) + STRINGS[31]);
                    } else {
                        Log2.logVerbose(logTag, STRINGS[33] + Flags.describe(key) + STRINGS[30]);
                    }
                }
                return value;
            }
        } finally {
            if (testId != null) {
                notifyIdChanged(testId);
            }
        }
    }

    private void notifyIdChanged(long testId) {
        for (EventListener listener : this.eventListeners) {
            listener.onExperimentUsed(testId);
        }
    }

    private void notifyEvent(String eventName, EventType eventType, Map<String, Object> params) {
        for (EventListener listener : this.eventListeners) {
            listener.onEvent(eventName, eventType, params);
        }
    }

    private synchronized void runListenersFor(Long testId, boolean firstParticipation) {
        // Acts only when the snapshot's target is an ExperimentState that holds the experiment.
        // Participation is reported only on first participation, and the run listener is called
        // through the executor.
        ExperimentsState state = this.getExperimentSnapshot();
        if (state == null) {
            return;
        }

        Configuration expTarget = state.getAppInfo().getTarget();
        if (expTarget instanceof ExperimentState) {
            ExperimentState appExps = (ExperimentState) expTarget;
            Experiment exp = appExps.getExperiment(testId);
            if (firstParticipation && exp != null) {
                this.reportParticipation(exp);
            }
            if (runListener != null && exp != null) {
                executor.execute(new ExperimentRunTask(this, exp, firstParticipation));
            }
        }
    }

    void notifyExperimentRun(Experiment exp, boolean firstParticipation) {
        Apptimize.OnExperimentRunListener localRunListener;
        // runListener is read under the lock but called outside it, so a listener that calls back
        // into the manager does not run while holding the manager's lock.
        synchronized (this) {
            localRunListener = runListener;
        }
        if (localRunListener != null) {
            localRunListener.onExperimentRun(exp.getName(), exp.getVariantName(), firstParticipation);
        }
    }

    public synchronized void enrollByName(String experimentName) {
        if (this.shutdown) return;

        ExperimentsState state = this.getExperimentSnapshot();
        if (state == null) {
            return;
        }

        // The name must map to an id and have a flag or variable value; otherwise nothing is
        // recorded.
        final Long experimentId = state.getIds().get(experimentName);
        if (experimentId == null) {
            return;
        }

        if (!state.getFlagValues().containsKey(experimentName) && !state.getVariableValues().containsKey(experimentName)) {
            return;
        }

        // Participation marking and run listeners happen on every call, even for an id already
        // active. Only the metrics entry, the enrollment event and the send are limited to the
        // first call per period.
        final boolean firstParticipation = enrollmentStore.markParticipated(experimentId);
        this.runListenersFor(experimentId, firstParticipation);

        final boolean addedNew = activeExperimentIds.add(experimentId);
        if (addedNew) {
            metricsStore.addExperiment(experimentId);
            eventTracker.sendEnrollment(experimentId);
            eventDispatcher.sendEventsAsync();
        }
    }

    public void enrollById(long testId) {
        if (this.shutdown) {
            Events.log(STRINGS[39] + testId);
            return;
        }
        Events.log(STRINGS[37] + testId);
        synchronized(this) {
            // The first add in a period goes on to enroll. A repeat only reruns the run listeners,
            // with firstParticipation false, and only if the repository lists the id as enrolled.
            boolean addedNew = activeExperimentIds.add(testId);
            if (!addedNew) {
                Events.logWithId(STRINGS[36], testId);
                // Already enrolled: the run callbacks are still invoked.
                if (getEnrolledIds().contains(testId)) {
                    Events.logWithId(STRINGS[40], testId);
                    runListenersFor(testId, false);
                }
                return;
            }
        }
        // The lock is released between the two blocks. notifyIdChanged sits in finally and outside
        // the lock, so listeners hear of the id even if a step throws.
        try {
            synchronized(this) {
                // The metrics store records every id that reaches here, but the enrollment event
                // and participation follow only for ids the repository lists as enrolled.
                metricsStore.addExperiment(testId);
                if (getEnrolledIds().contains(testId)) {
                    Events.logWithId(STRINGS[38], testId);
                    eventTracker.sendEnrollment(testId);
                    boolean firstParticipation =  enrollmentStore.markParticipated(testId);
                    this.runListenersFor(testId, firstParticipation);
                }
                eventDispatcher.sendEventsAsync();
            }
        } finally {
            notifyIdChanged(testId);
        }
    }

    /**
     * If not already shutdown, log a metric with a value to be sent in the next request
     */
    public void logMetric(String metricName, double value) {
        if (this.shutdown) return;

        synchronized(this) {
            metricsStore.addMetric(metricName, value);
            Map<String, Object> params = new HashMap<String, Object>();
            // The value goes into params under a key from the table, and the same map goes both to
            // the tracker and to the listeners.
            params.put(STRINGS[0], value);
            eventTracker.sendLogEvent(metricName, EventType.METRIC, params);
            notifyEvent(metricName, EventType.METRIC, params);
            eventDispatcher.sendEventsAsync();
        }
    }

    /**
     * If not already shutdown, increments a custom metric by 1
     */
    public void incrementMetric(String metricName) {
        if (this.shutdown) return;

        synchronized(this) {
            // Adds 1.0 to the metric and sends an empty params map, unlike logMetric.
            metricsStore.addMetric(metricName, 1.0);
            HashMap<String, Object> params = new HashMap<String, Object>();
            eventTracker.sendLogEvent(metricName, EventType.METRIC, params);
            notifyEvent(metricName, EventType.METRIC, params);
            eventDispatcher.sendEventsAsync();
        }
    }

    public void trackEvent(String eventName, final EventType eventType, Map<String, Object> params) {
        if (this.shutdown) return;

        // Checked after the shutdown test, so a null name after shutdown returns quietly instead
        // of throwing.
        if (eventName == null) {
            throw new NullPointerException(STRINGS[35]);
        }
        // Listeners are told before the lock is taken, including for uncounted types.
        notifyEvent(eventName, eventType, params);
        synchronized(this) {
            // Uncounted types are still sent as log events but add nothing to the metrics store.
            if (eventType != EventType.UNCOUNTED && eventType != EventType.UNCOUNTED_SECONDARY) {
                String metricName = eventType.getV3Prefix() + buildEventName(eventName, eventType, params);
                metricsStore.addMetric(metricName, 1.0);
            }
            eventTracker.sendLogEvent(eventName, eventType, params);
            eventDispatcher.sendEventsAsync();
        }
    }

    /**
     * Only the two targeted types derive a name from params; every other type gets eventName back
     * unchanged. The name starts empty, and each later piece gets a separator only when something
     * came before it, so a missing key just skips its piece.
     */
    private static String buildEventName(String eventName, EventType eventType, Map<String, Object> params) {
        if (eventType == EventType.TARGETED || eventType == EventType.TARGETED_SECONDARY) {
            String fullEventName = "";

            if (params.containsKey(STRINGS[3])) {
                fullEventName += params.get(STRINGS[9]);
            }

            if (STRINGS[13].equals(params.get(STRINGS[4]))) {
                if (params.containsKey(STRINGS[15])) {
                    if (fullEventName.length() > 0) {
                        fullEventName += STRINGS[14];
                    }
                    fullEventName += params.get(STRINGS[5]);
                }
            } else if (STRINGS[10].equals(params.get(STRINGS[16]))
                    && params.containsKey(STRINGS[12])) {
                if (fullEventName.length() > 0) {
                    fullEventName += STRINGS[11];
                }
                fullEventName += params.get(STRINGS[2]);
            }

            if (params.containsKey(STRINGS[1])) {
                if (fullEventName.length() > 0) {
                    fullEventName += STRINGS[8] + params.get(STRINGS[7]) + "";
                } else {
                    fullEventName += params.get(STRINGS[6]);
                }
            }
            return fullEventName;
        } else {
            return eventName;
        }
    }

    public void trackAttributes(String propertyNamespace, Map<String, Object> attrs) {
        if (this.shutdown) return;

        synchronized (this) {
            eventTracker.sendTrackEvent(propertyNamespace, attrs);
            eventDispatcher.sendEventsAsync();
        }
    }

    public void trackSimpleEvent(String eventName) {
        if (this.shutdown) return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Same as incrementMetric, except that listeners are told before the lock is taken.
        notifyEvent(eventName, EventType.METRIC, params);
        synchronized(this) {
            metricsStore.addMetric(eventName, 1.0);
            eventTracker.sendLogEvent(eventName, EventType.METRIC, params);
            eventDispatcher.sendEventsAsync();
        }
    }

    /** Set a metric to the given value, to be sent in the next request.
     */
    public void setMetric(String metricName, double value) {
        if (this.shutdown) return;

        synchronized(this) {
            // Replaces the metric's value instead of adding to it; the event still reports the
            // value in params.
            metricsStore.setMetric(metricName, value);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(STRINGS[27], value);
            eventTracker.sendLogEvent(metricName, EventType.METRIC, params);
            notifyEvent(metricName, EventType.METRIC, params);
            eventDispatcher.sendEventsAsync();
        }
    }

    public void uploadData() {
        if (this.shutdown) return;

        ConfigRecord appInfo;
        long now;
        Map<String, Object> eventSdkAtttributes;
        Map<String, Object> appSdkAtttributes;
        long lastMetricsChange;
        List<JSONObject> enrolledExperiments;
        List<String> activeServers;
        // Everything the upload needs is read under the lock, and the network call then runs
        // outside it so other calls are not blocked meanwhile.
        synchronized (this) {
            appInfo = experimentRepository.getCurrentRecord();
            if (appInfo == null) {
                Log2.logInfo(logTag, STRINGS[52]);
                return;
            }

            now = clock.now();
            eventSdkAtttributes = this.attributeFilter.getEventAttributes();
            appSdkAtttributes = this.attributeFilter.getSdkAttributes();
            lastMetricsChange = this.metricsStore.getLastChange();
            enrolledExperiments = eventTracker.takePendingEvents();
            activeServers = appInfo.getTarget().getServers();
            // Without any server there is no upload.
            if (activeServers == null || activeServers.size() == 0) {
                Log2.logInfo(logTag, STRINGS[53]);
                return;
            }
        }
        HttpURLConnection connection = eventDispatcher.upload(
                activeServers,
                appInfo,
                now,
                eventSdkAtttributes,
                appSdkAtttributes,
                lastMetricsChange,
                enrolledExperiments,
                this.getExperimentSnapshot());
        // Only a non-null connection marks the metrics uploaded, at the time captured before the
        // upload, and passes the sent events to the tracker along with the response.
        if (connection != null)
        {
            /* Upload successful */
            this.metricsStore.markUploaded(now);
            eventTracker.handleUploadResponse(enrolledExperiments, connection);
        }
     }

    /**
     * Cleans up resources and marks manager as shutdown
     */
    public synchronized void shutdown() {
        // The flag is set before the parts stop, so calls that check it afterwards return early.
        shutdown = true;
        eventTracker.stop();
        metricsStore.shutdown();
        eventDispatcher.shutdown();
    }

    /**
     * Get the list of latest experiments
     */
    public synchronized List<ExperimentDetails> getExperiments() {
        // Both the shutdown case and the no-snapshot case give a new empty list instead of null.
        if (this.shutdown) return new ArrayList<ExperimentDetails>();

        ExperimentsState state = experimentRepository.getSnapshot();
        if (state == null) {
            return new ArrayList<ExperimentDetails>();
        }

        return state.getDetails();
    }

    public synchronized ConfigRecord getCurrentState() {
        return experimentRepository.getCurrentRecord();
    }

    public synchronized void setAttribute(String key, Object value) {
        this.setAttributeOfType(AttributeType.USER, key, value);
    }

    public synchronized void setAttributeOfType(AttributeType type, String key, Object value) {
        this.applyAttributes(type, new SingleAttributeMap(this, key, value));
    }

    public synchronized void applyAttributes(AttributeType type, Map<String, Object> attributes) {
        if (this.shutdown) return;

        // A refresh runs only when the filter reports a change and the current target is an
        // ExperimentState; otherwise the attributes are applied without a new load.
        if (this.attributeFilter.apply(type, attributes)) {
            ConfigRecord appInfo = experimentRepository.getCurrentRecord();
            if (appInfo == null || !(appInfo.getTarget() instanceof ExperimentState)) {
                return;
            }
            // Empty maps are passed because the attributes were already applied to the filter
            // above.
            refreshWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new AttributesRefreshCallback(this));
        }
    }

    public synchronized void applyFilter(AttributeType type) {
        if (this.shutdown) return;

        // Unlike applyAttributes, this refreshes whenever an ExperimentState is loaded, whether or
        // not the reset changed anything.
        this.attributeFilter.reset(type);
        ConfigRecord appInfo = experimentRepository.getCurrentRecord();
        if (appInfo == null || !(appInfo.getTarget() instanceof ExperimentState)) {
            return;
        }
        refreshWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new AttributesRefreshCallback(this));
    }

    private synchronized void loadReflectionMethods() {
        try {
            // A missing class is logged as info and a missing method as an error. If only the
            // second lookup fails, trackAttributesMethod stays set but reportParticipation still
            // returns early.
            Class<?> client = Class.forName(STRINGS[25]);
            trackAttributesMethod  = client.getDeclaredMethod(STRINGS[22], String.class, Map.class);
            trackParticipationMethod = client.getDeclaredMethod(STRINGS[24], String.class, String[].class);
            Log2.forceInfo(logTag, STRINGS[26]);
        } catch (ClassNotFoundException e) {
            Log2.forceInfo(logTag, STRINGS[23]);
        } catch (NoSuchMethodException e) {
            Log2.forceError(logTag, STRINGS[21]);
        }
    }



    @SuppressWarnings("unchecked")
    public synchronized void reportParticipation(Experiment exp) {
        // Needs both methods and reflectionEnabled; otherwise nothing is reported.
        if (trackAttributesMethod == null
                || trackParticipationMethod == null
                || !reflectionEnabled) {
            return;
        }
        try {
            String userId = STRINGS[48];

            String testName = exp.getName();
            String variantName = exp.getVariantName();

            Map<String, Object> testValues = new HashMap<>();
            testValues.put(STRINGS[50], exp.getName());
            testValues.put(STRINGS[46], exp.getVariantName());
            testValues.put(STRINGS[49], testName + "" + variantName);

            // Both targets are static methods, hence the null receiver.
            trackAttributesMethod.invoke(null, userId, testValues);

            // The participation list is rebuilt from every enrolled test the user has participated
            // in, each as test name followed by variant name.
            Map<String, ApptimizeTestInfo> testInfo = getTestInfos();
            ArrayList<String> testsList = new ArrayList<>();
            for (String name : testInfo.keySet()) {
                ApptimizeTestInfo ti = testInfo.get(name);
                if (ti.userHasParticipated()) {
                    testsList.add(ti.getTestName() + "" + ti.getEnrolledVariantName());
                }
            }
            trackParticipationMethod.invoke(null, userId, testsList.toArray(new String[testsList.size()]));
        } catch (IllegalAccessException e) {
            Log2.forceError(logTag, STRINGS[47]);
        } catch (InvocationTargetException e) {
            Log2.forceError(logTag, STRINGS[45]);
        }
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infoList = new HashMap<>();
        ConfigRecord appInfo = experimentRepository.getCurrentRecord();
        if (appInfo == null) {
            return Collections.unmodifiableMap(infoList);
        }
        Configuration expTarget = appInfo.getTarget();
        if (!(expTarget instanceof ExperimentState)) {
            return Collections.unmodifiableMap(infoList);
        }
        ExperimentState appExps = (ExperimentState) expTarget;
        Map<Long, Long> enrollmentTimesMap = enrollmentStore.getEnrollmentTimes();
        Set<Long> enrolledIds = this.getEnrolledIds();
        // Covers enrolled ids only. Ids missing from the target are logged and skipped, and the
        // map is keyed by name, so two ids sharing a name keep whichever is iterated last.
        for (Long id : enrolledIds) {

            Experiment exp = appExps.getExperiment(id);
            if (exp == null) {
                Log2.forceError(logTag, STRINGS[28] + id + STRINGS[29]);
                continue;
            }

            Date enrollmentTimestamp = enrollmentTimesMap.containsKey(id) ? new Date(enrollmentTimesMap.get(id)) : null;
            Date startDate = exp.getStartTime() != null ? new Date(exp.getStartTime()) : null; // Convert from milliseconds

            ApptimizeTestInfo info = new ApptimizeTestInfo(
                    exp.getName(),
                    exp.getLabel(),
                    exp.getVariantName(),
                    id,
                    startDate,
                    enrollmentTimestamp,
                    enrollmentStore.hasParticipated(id)
            );
            infoList.put(exp.getName(), info);
        }

        return Collections.unmodifiableMap(infoList);
    }

    public synchronized Map<Long, Map<String,Object>> getParticipationDetails() {
        Map<Long, Map<String,Object>> infoList = new HashMap<>();
        ConfigRecord appInfo = experimentRepository.getCurrentRecord();
        if (appInfo == null) {
            return Collections.unmodifiableMap(infoList);
        }

        Configuration expTarget = appInfo.getTarget();
        if (!(expTarget instanceof ExperimentState)) {
            return Collections.unmodifiableMap(infoList);
        }

        ExperimentState appExps = (ExperimentState) expTarget;
        // Unlike getTestInfos, this covers every experiment of the target, enrolled or not, each
        // as a read-only map keyed by experiment id.
        for (Experiment e : appExps.getExperiments()) {
            Map<String, Object> detailsMap = new HashMap<>();
            detailsMap.put(STRINGS[18], e.getId());
            detailsMap.put(STRINGS[17], e.getVariantName());
            detailsMap.put(STRINGS[19], e.getLabel());
            detailsMap.put(STRINGS[20], e.getName());
            infoList.put(e.getId(), Collections.unmodifiableMap(detailsMap));
        }
        return Collections.unmodifiableMap(infoList);
    }

    public String getUserId() {
        return this.userId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledIds() {
        return this.experimentRepository.getExperimentIds();
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return this.attributeProvider;
    }

    public synchronized ExperimentsState getExperimentSnapshot() {
        return this.experimentRepository.getSnapshot();
    }

    public synchronized Map<String, Object> getSdkAttributes() {
        return Collections.unmodifiableMap(this.attributeFilter.getSdkAttributes());
    }

    public synchronized Map<String, Object> getAttributes() {
        return this.attributeFilter.getAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeType key) {
        return this.attributeFilter.getAttributesFor(key);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return this.attributeFilter.getAttributesOfType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getPluginSets() {
        return Collections.unmodifiableMap(this.sdkRegistry.getPluginSets());
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return Collections.unmodifiableList(this.historyStore.getHistory());
    }


}
