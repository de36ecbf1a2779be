package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The library's entry point: the app starts it once with {@link #setup}, then runs its tests, reads its variables,
 * sets attributes and tracks events through the static calls here.
 */
public final class Apptimize {
    static final String logTag = Apptimize.class.getSimpleName();
    /** Where the library keeps its configuration files, under the app's files directory. */
    private static final String STORE_DIRECTORY = "apptimize";
    private static final String CONFIG_FILE = "config.json";
    private static final String SNAPSHOT_FILE = "snapshot.json";
    private static final String PREVIEW_FILE = "preview.json";
    /** Guards the library's shared state below. */
    static final Object lock = new Object();
    /** Opaque flag; stays 0. */
    static int flowFlag;

    /** Told when the app runs code of an experiment (a test, a variable or a flag). */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstParticipation);
    }

    /** Told when the library has processed a new configuration. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    static SdkContext core;
    /** The kill switch: while it blocks, calls log and fall back to their defaults. */
    static ConfigCache killSwitch;
    static ApptimizeOptions options = new ApptimizeOptions();
    static StartState start;
    static ApptimizeRuntime runtime;
    static ExperimentManager experimentManager;
    static ConfigManager configManager;
    static EditorClient editor;
    /** Counted down once a configuration is there; variable reads may wait on it. */
    static CountDownLatch metaDataLatch;
    static LifecycleSource activitySource;
    static InitHook initHook;
    static ExperimentHost experimentHost;
    static ImageLoader imageLoader;

    /** Test overrides: while used, variables read these values (or their defaults) and nothing else. */
    static boolean useOverrides;
    static Map<ApptimizeVar, Object> overrideValues = new HashMap<>();

    /** Logging mode: while on, the variables read and the tests run are kept for the app to look at. */
    static boolean loggingMode;
    static Map<String, Object> loggedVariables = new HashMap<>();
    static Map<String, Object> loggedResults = new HashMap<>();

    private Apptimize() {
    }

    /** Makes the shared state ready, once; safe to call at any time, before or after {@link #setup}. */
    public static void ensureInitialized() {
        synchronized (lock) {
            if (metaDataLatch == null) {
                metaDataLatch = new CountDownLatch(1);
            }
        }
    }

    /**
     * Starts the library, once per process: builds its parts, starts fetching the configuration and, on the main
     * thread, installs its hooks and follows the app's activities. The kill switch can keep it from starting.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions appOptions) {
        ensureInitialized();
        synchronized (lock) {
            if (core != null) {
                Log2.logWarning(logTag, "");
                return;
            }
            Context app = context.getApplicationContext();
            SdkContext env = new SdkContext(context, new AppConfig(true));
            DeviceIdentity.init(app);
            PreferenceStore.initialize(env);
            ConfigCache cache = new ConfigCache(app, env, false, true);
            killSwitch = cache;
            // ConfigCache's kill switch: a blocked library does not start.
            if (cache.isEnabled()) {
                Log2.forceWarning(logTag, "");
                return;
            }
            core = env;
            if (appOptions != null) {
                options = appOptions;
            }
            Properties properties = new Properties();
            ApptimizeRuntime.validateProperties(properties);
            String userId = DeviceIdentity.getDeviceId();

            ConnectivityMonitor connectivity = new ConnectivityMonitor(app);
            NetworkClient network = new NetworkClient(env.getConfig(), new Random(), new AppInfo(SetupChecks.getSdkVersion()),
                    appKey, env, connectivity);
            HistoryStore history = new HistoryStore(env);
            AttributeFilter attributes = new AttributeFilter();
            StorageProvider storage = new StorageProvider(env);
            SyncManager eventLog = new SyncManager(storage, attributes, history, new Registrar(), env,
                    new EventQueue(storage), new SerialExecutor(Schedulers.background));
            RetentionPolicy retention = new RetentionPolicy();
            EventDispatcher uploads = new EventDispatcher(env, network);
            ImageLoader images = imageLoader = new ImageLoader(app, new MainThreadScheduler(), Schedulers.executor, connectivity, env);
            AttributeProvider noProvider = new AttributeProvider() {
                @Override
                public Map<String, Object> getAttributes() {
                    return Collections.emptyMap();
                }
            };
            File files = new File(app.getFilesDir(), STORE_DIRECTORY);
            files.mkdirs();
            experimentManager = new ExperimentManager(new CacheStore(new ConfigSource(new File(files, CONFIG_FILE)), env, false),
                    eventLog, history, new MetricsStore(env.getClock()), attributes, new FeatureFlagStore(), new SdkRegistry(),
                    new EnrollmentStore(env), null, null, noProvider, userId, appKey,
                    Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                    new ConfigSource(new File(files, SNAPSHOT_FILE)), new ConfigSource(new File(files, PREVIEW_FILE)),
                    images, uploads, app, env, retention, false, true);
            env.getErrorReporter().setListener(experimentManager);
            configManager = ConfigManager.create(network, experimentManager, properties, metaDataLatch, cache,
                    new LifecycleMonitor((Application) app), retention, env, false);
            WebSocketConnection editorLink = new WebSocketConnection(DebugFlags.editorUrl, new TransportFactory(), env);
            editor = new EditorClient(appKey, ApptimizeRuntime.getEnvironmentName(properties), userId, editorLink, experimentManager,
                    configManager, env, false);
            // the editor session: image requests and screenshots go over the editor link
            images.setListener(new CaptureSession(env, editorLink));
            final EditorClient link = editor;
            experimentManager.addEventListener(new EventListener() {
                @Override
                public void onExperimentUsed(long testId) {
                }

                @Override
                public void onEvent(String eventName, EventType eventType, Map<String, Object> params) {
                    link.sendTrackedEvent(eventName, eventType, params);
                }
            });
            runtime = new ApptimizeRuntime(experimentManager, editor, env, context, appKey, uploads, uploads, options, properties);
            start = new StartState(app, appKey, properties, editor);
            configManager.start();
            env.getDispatcher().post(ThreadType.MAIN, new MainThreadSetup(context, properties));
        }
    }

    /** The kill switch was turned on while the library runs: it stops. */
    static void onForcedIn() {
        Log2.forceWarning(logTag, "");
        shutdown();
    }

    /** True when the hooks are in place already, so a second start does not install them again. */
    static boolean hooksInstalled() {
        return HookRegistry.isHooked();
    }

    /** Waits, as the options say, for the configuration before a read. */
    static void waitForMetaData(ApptimizeOptions options, RefreshReason reason) {
        Config.run(logTag, new MetaDataWaitTask(options, reason));
    }

    /** Runs the code-block test's variant on this device, or its baseline; what the code threw is thrown on. */
    public static void runTest(String testName, ApptimizeTest test) {
        ApptimizeRuntime runtime = activeRuntime();
        RuntimeException thrown = runtime == null ? baseline(test) : runtime.runNamedTest(testName, test);
        synchronized (lock) {
            if (loggingMode) {
                loggedResults.put(testName, thrown == null);
            }
        }
        if (thrown != null) {
            throw thrown;
        }
    }

    private static RuntimeException baseline(ApptimizeTest test) {
        try {
            test.baseline();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    public static void setUserAttribute(String name, Object value) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.setUserAttribute(name, value);
        }
    }

    public static void removeUserAttribute(String name) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.removeUserAttribute(name);
        }
    }

    /** Sets attributes of the given kind at once; a null value removes one. */
    public static void setAttributes(AttributeType type, Map<String, Object> attributes) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.setAttributes(type, attributes);
        }
    }

    /** Removes every attribute of the given kind. */
    public static void clearAttributes(AttributeType type) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.clearAttributes(type);
        }
    }

    public static Map<String, Object> getAttributes(AttributeType type) {
        ApptimizeRuntime runtime = activeRuntime();
        return runtime == null ? Collections.<String, Object>emptyMap() : runtime.getAttributes(type);
    }

    /** Tracks an event of the app. */
    public static void track(String eventName, Map<String, Object> properties) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.trackEvent(eventName, EventType.METRIC, properties);
        }
    }

    /** Adds a value to a metric. */
    public static void track(String metricName, double value) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.logMetric(metricName, value);
        }
    }

    /** Sets a metric's value. */
    public static void setMetric(String metricName, double value) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.setMetric(metricName, value);
        }
    }

    /** The experiments this device is enrolled in, by name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeRuntime runtime = activeRuntime();
        return runtime == null ? Collections.<String, ApptimizeTestInfo>emptyMap() : runtime.getTestInfos();
    }

    /** The id the library knows this device and its user by. */
    public static String getUserId() {
        ApptimizeRuntime runtime = activeRuntime();
        return runtime == null ? null : runtime.getDeviceId();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.addRunListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.addProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeRuntime runtime = activeRuntime();
        if (runtime != null) {
            runtime.removeProcessedListener(listener);
        }
    }

    /** Forces this device into a variant (for QA); kept across starts. */
    public static void forceVariant(long variantId) {
        ExperimentManager manager = manager();
        if (manager != null) {
            manager.addSelectedId(variantId);
        }
    }

    public static void unforceVariant(long variantId) {
        ExperimentManager manager = manager();
        if (manager != null) {
            manager.removeSelectedId(variantId);
        }
    }

    public static void clearForcedVariants() {
        ExperimentManager manager = manager();
        if (manager != null) {
            manager.clearSelectedIds();
        }
    }

    /** Makes the variable read this value while test overrides are used. */
    public static <T> void setTestOverride(ApptimizeVar<T> variable, T value) {
        ensureInitialized();
        Config.run(logTag, new DynamicVarSetter(variable, value));
    }

    /** Turns test overrides on or off. */
    public static void useTestOverrides(boolean use) {
        synchronized (lock) {
            useOverrides = use;
        }
    }

    /** Turns logging mode on or off; turning it off forgets what was kept. */
    public static void setLoggingMode(boolean on) {
        ensureInitialized();
        Config.run(logTag, new LoggingModeTask(on));
    }

    /** The variables read while in logging mode, with the values they gave. */
    public static Map<String, Object> getLoggedVariables() {
        synchronized (lock) {
            return new HashMap<>(loggedVariables);
        }
    }

    /** The tests run while in logging mode, each with whether it ran without throwing. */
    public static Map<String, Object> getLoggedResults() {
        synchronized (lock) {
            return new HashMap<>(loggedResults);
        }
    }

    /** Keeps a variable's value while in logging mode. */
    static void logVariable(String name, Object value) {
        synchronized (lock) {
            if (loggingMode) {
                loggedVariables.put(name, value);
            }
        }
    }

    /** Stops the library: nothing is tracked or sent after this, until the app starts it again. */
    public static void shutdown() {
        synchronized (lock) {
            if (experimentManager != null) {
                experimentManager.shutdown();
            }
            if (editor != null) {
                editor.shutdown();
            }
            if (configManager != null) {
                configManager.stop();
            }
            core = null;
            runtime = null;
            experimentManager = null;
            configManager = null;
            editor = null;
            start = null;
            metaDataLatch = null;
            activitySource = null;
            initHook = null;
            experimentHost = null;
            imageLoader = null;
        }
    }

    /** The runtime, unless the library is not started or the kill switch blocks it. */
    private static ApptimizeRuntime activeRuntime() {
        synchronized (lock) {
            if (killSwitch != null && killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, logTag, "")) {
                return null;
            }
            return runtime;
        }
    }

    private static ExperimentManager manager() {
        return activeRuntime() == null ? null : experimentManager;
    }
}
