/*
 * Drives periodic retrieval of experiment configuration. create() builds the instance, registers
 * it with the retention store, subscribes to lifecycle events, sets the poll interval and starts
 * the poll timer, and releases the latch early when a cached retrieval is still within that
 * interval. On each fetch, hasValidKey picks candidate keys and tries them in order through
 * fetchWithKey, whose callback leads to handleResponse or to one of the onFetch methods. A parsed
 * response either goes to the cache handler or becomes experiment state for the manager. Lifecycle
 * and session callbacks re-derive the interval from foreground state, reading the store under its
 * lock.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for keeping track of experiment configuration data.
 */
public class ConfigManager implements ConfigListener, LifecycleListener  {
    static final String logTag = ConfigManager.class.getSimpleName();

    /**
     * Messages and keys used below come from this table by index only; it is decoded once, when
     * the class loads.
     */
    private static final String[] STRINGS = decodeStrings(
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "");

    private RetryPolicy retryPolicy;
    /**
     * This field and retryPolicy both stay null if building them fails in the constructor, so
     * every use checks for null first.
     */
    private CounterReporter scheduler;

    private final ExperimentManager listener;

    private final NetworkClient network;
    private final Clock clock;
    private final PollTimer timer;
    private final LifecycleMonitor lifecycle;
    private final ConfigCache responseHandler;
    private final RetentionPolicy store;
    /**
     * Unless cachedOnly is set, hasValidKey chooses startup key lists while the count is above
     * zero and the known keys once it reaches zero; create() counts it down when the cached
     * retrieval is still fresh.
     */
    private final CountDownLatch latch;
    private final boolean cachedOnly;
    /**
     * Null when the properties give no interval; otherwise it takes priority over both stored
     * intervals.
     */
    private final Long pollIntervalOverride;

    private final String appKey;
    /**
     * Computed once so hasValidKey can pass it with each fetch; null when appKey is null.
     */
    private final String hashedKey;

    private SdkContext context;

    /**
     * The environment name from the properties takes priority; the build default is used only when
     * none is set.
     */
    private String resolveKey(Properties properties)
    {
        String key = ApptimizeRuntime.getEnvironmentName(properties);

        if (key != null) {
            return key;
        }

        return BuildDefaults.defaultAppKey;
    }

    private ConfigManager(NetworkClient network, ExperimentManager manager, Properties properties, CountDownLatch latch,
                         ConfigCache responseHandler, LifecycleMonitor lifecycle, RetentionPolicy store, SdkContext context,
                         boolean cachedOnly) {
        this.network = network;
        this.listener = manager;
        clock = context.getClock();
        this.latch = latch;
        this.responseHandler = responseHandler;
        this.lifecycle = lifecycle;
        this.store = store;
        this.context = context;
        this.cachedOnly = cachedOnly;

        this.pollIntervalOverride = ApptimizeRuntime.getPollIntervalMs(properties);

        appKey = resolveKey(properties);
        if (appKey != null) {
            List<String> keyOnlyList = new ArrayList<String>();
            keyOnlyList.add(appKey);
            // Only the first list carries a value; the other three are passed empty.
            hashedKey = Checks.buildHashes(keyOnlyList, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
        } else {
            hashedKey = null;
        }

        // If a method lookup fails, the error is logged and whichever of retryPolicy and scheduler
        // was not yet assigned stays null; a failure on the first lookup leaves both null.
        try {
            retryPolicy = new ConfigRetryPolicy(this)
                    .on(STRINGS[8], ConfigManager.class.getDeclaredMethod(""))
                    .build(context.getDispatcher());

            scheduler =
                    new ConfigCounterReporter(this)
                            .on(STRINGS[7], ConfigManager.class.getDeclaredMethod(""))
                            .on(STRINGS[5], ConfigManager.class.getDeclaredMethod(""))
                            .build(context.getDispatcher());
        } catch (NoSuchMethodException e) {
            Log2.forceError(logTag, STRINGS[4], e);
        }

        // The timer is created here but only started by create(), after the interval has been
        // applied.
        timer = clock.schedule(new PollTask(this, context), manager.getCachedId());
        // Without a scheduler, a service process checks for stale configuration straight away
        // instead.
        if (scheduler != null) {
            scheduler.send(STRINGS[6]);
        } else if (context.getDispatcher().isServiceProcess()) {
            expireStale();
        }
    }

    /**
     * Returns the latch's count, which onFinished passes on to the retry policy.
     */
    @Override
    public long getRemaining(){
        return latch.getCount();
    }

    /**
     * All three session and visibility callbacks recompute the interval, since foreground state
     * decides which stored interval applies.
     */
    @Override
    public void onSessionStateChanged() {
        applyPollInterval();
    }

    @Override
    public void onBackground() {
        applyPollInterval();
    }

    @Override
    public void onForeground(Activity activity)
    {
        applyPollInterval();
    }

    @Override public void onStarted() {}

    @Override public void onStopped() {}

    @Override public void onTerminated() {}

    /**
     * countDown has no effect once the count is zero, so repeated calls only resend the remaining
     * count.
     */
    final void onFinished()
    {
        latch.countDown();
        if (retryPolicy != null) {
            retryPolicy.send(STRINGS[25], getRemaining());
        }
    }

    /**
     * Must run on the dispatcher's owning thread; it calls onFinished only once the latch has
     * already reached zero.
     */
    private void checkFinished()
    {
        context.getDispatcher().assertOwner();
        if(latch.getCount() > 0){
            return;
        }else{
            onFinished();
        }
    }

    public static ConfigManager create(NetworkClient network, ExperimentManager manager, Properties properties, CountDownLatch latch,
                                       ConfigCache responseHandler, LifecycleMonitor lifecycle, RetentionPolicy store, SdkContext context,
                                       boolean cachedOnly) {
        ConfigManager out= new ConfigManager(network, manager, properties, latch, responseHandler, lifecycle, store, context, cachedOnly);
        store.register(out);
        out.attachLifecycle(lifecycle);

        // The interval just applied doubles as the freshness window. Example: last retrieval at
        // 1000 ms, interval 60000 ms and now 30000 ms gives 30000 < 61000, so the latch opens; at
        // 70000 ms it stays closed.
        long timeout = out.applyPollInterval();
        Long lastRetrieveTime = manager.getCachedId();

        // A configuration retrieved within the timeout releases the latch right away
        if (lastRetrieveTime != null && context.getClock().now() < lastRetrieveTime + timeout) {
            latch.countDown();
        }
        out.timer.start();


        return out;
    }

    public void start(){
        timer.resume();
    }

    public void stop(){
        timer.stop();
    }

    /**
     * In a service process, or when no scheduler was built, the timer polls immediately; otherwise
     * the request goes through the scheduler.
     */
    public void refresh() {
        if (context.getDispatcher().isServiceProcess() || scheduler == null){
            timer.fireNow();
            return;
        }
        scheduler.send(STRINGS[0]);
    }

    /**
     * Returns true as soon as one candidate key fetches successfully; an empty candidate list logs
     * a warning and returns false.
     */
    final boolean hasValidKey(){
        Log2.logDebug(logTag, STRINGS[13]);
        List<String> potentialKeys= new ArrayList<String>();
        String preparedHashes = null;

        // An explicit app key is the only candidate and uses the hash computed in the constructor.
        if (appKey != null) {
            potentialKeys.add(appKey);
            preparedHashes = hashedKey;
        } else {
            // The lock order is manager, then store; applyPollInterval takes only the store lock.
            synchronized (listener){
                synchronized (store){
                    // Cached-only mode wins. Otherwise a latch still above zero picks the recent
                    // keys when in the foreground with a cached id, else the fallback keys; a
                    // released latch picks the known keys.
                    if (cachedOnly){
                        potentialKeys = store.getState().getCachedSessionKeys();
                    } else if (latch.getCount() > 0){
                        if (isForeground() && listener.getCachedId() != null) {
                            potentialKeys = store.getState().getRecentKeys();
                        } else {
                            potentialKeys = store.getState().getFallbackKeys();
                        }
                    } else {
                        potentialKeys = store.getState().getKnownKeys();
                    }
                    preparedHashes = store.getState().getKeyHashes();
                }
            }
        }

        for(String key: potentialKeys){
            if(fetchWithKey(key,preparedHashes)){
                Log2.logInfo(logTag, STRINGS[12] + key + STRINGS[9]);
                return true;
            } else {
                Log2.logInfo(logTag, STRINGS[10] + key);
            }
        }

        Log2.logWarning(logTag, STRINGS[11] + potentialKeys);
        return false;
    }

    /**
     * Example: with the last retrieval at time T, this returns early until now exceeds T +
     * 259200000 ms; at T + 259200001 the state is reset unless it is pinned.
     */
    void expireStale() {
        final Long lastRetrieveTime = listener.getCachedId();

        // nothing to clear while the last retrieval is at most 72 hours old
        if (lastRetrieveTime == null || lastRetrieveTime + 259200000L >= clock.now()) {
            return;
        }

        final SessionState sessionState = store.getState();
        if (sessionState.isPinned()) {
            return;
        }

        Log2.logWarning(logTag, STRINGS[24] + 72L + STRINGS[19]);
        Log2.logWarning(logTag, STRINGS[21] + sessionState);
        Log2.logWarning(logTag, STRINGS[22]);
        // Resetting the store and then firing the timer makes the next poll start from the reset
        // state right away.
        store.reset();
        Log2.logWarning(logTag, STRINGS[23] + store.getState());
        Log2.logWarning(logTag, STRINGS[20]);

        timer.fireNow();
    }

    // Fetches with the given key; the callback records the outcome in the flag.
    private boolean fetchWithKey (String key, String hash){
        Log2.logInfo(logTag, STRINGS[2]);
        String etag = null;
        // The stored etag, if any, goes with the request; the returned value is the flag as it
        // stands when fetchConfig returns.
        ConfigRecord current = listener.getCurrentState();

        if(current != null){
            etag = current.getEtag();
        }
        AtomicBoolean result = new AtomicBoolean(false);
        network.fetchConfig(key,etag, new UrlsRequestCallback(this, result, hash));
        return result.get();
    }

    /**
     * A handler that is present and enabled after applying the body takes over completely, so no
     * experiment state is built or submitted.
     */
    final void handleResponse(JSONObject body, HttpURLConnection connection, String keysHash){
        Log2.forceInfo(logTag, STRINGS[16]);
        Events.record("", body);
        Log2.forceDebug(logTag, STRINGS[18] + body.toString());

        try {
            if(responseHandler != null)
            {
                responseHandler.applyRemoteState(body);
                if(responseHandler.isEnabled())
                {
                    return;
                }
            }


            ExperimentState state = ExperimentState.fromJson(body, context);
            final String etag = connection.getHeaderField(STRINGS[17]);
            // The response's etag header is submitted together with the state and the keys hash.
            listener.submitEventWithoutFlag(state, keysHash, etag);

        }catch(JSONException e){
            // Parse and API errors are logged and not rethrown.
            Log2.logError(logTag, STRINGS[15], e);
        }catch(ApiException e)
        {
            Log2.logError(logTag, STRINGS[14], e);
        }
    }

    /**
     * Example: with no override and the app in the background, the store's background interval is
     * set on the timer and returned.
     */
    public long applyPollInterval(){
        synchronized (store) {
            long out;
            if(pollIntervalOverride != null){
                out= pollIntervalOverride;
            } else {
                if (isForeground()) {
                    out = store.getState().getForegroundInterval();
                } else {
                    out = store.getState().getBackgroundInterval();
                }
            }
            // apply the current interval to the timer
            timer.setInterval(out);
            return out;
        }
    }

    final void onFetchOffline()
    {
        Log2.forceInfo(logTag, STRINGS[26]);
    }

    final void onFetchNotModified(){
        Log2.logInfo(logTag, STRINGS[1]);
        // Not-modified responses still record a timestamp on the manager.
        listener.saveTimestamp();
    }

    final void onFetchFailed(){
        Log2.logInfo(logTag, STRINGS[3]);
    }

    private void attachLifecycle(LifecycleMonitor target_lifecycle){
        if (target_lifecycle != null) {
            target_lifecycle.addListener(this);
        }
    }

    /**
     * With no lifecycle monitor the app counts as foreground, so the foreground interval and key
     * lists apply.
     */
    private boolean isForeground(){
        if (lifecycle != null) {
            return lifecycle.isForeground();
        }
        return true;
    }

    // Strings are kept XOR-masked with a repeating five-value key
    private static String[] decodeStrings(String... encoded) {
        // Each char is XORed with maskAt of its position, and each result is interned.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= maskAt(position);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The key repeats every five positions; position 7 gets the same value as position 2.
     */
    private static char maskAt(int position) {
        switch (position % 5) {
            case 0:
                return 32;
            case 1:
                return 4;
            case 2:
                return 123;
            case 3:
                return 104;
            default:
                return 56;
        }
    }
}
