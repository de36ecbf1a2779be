package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other SDKs in the app that made themselves known to the library, each with the set of values it gave;
 * targeting reads them as plugin sets.
 */
class SdkRegistry {
    private final Map<String, Set<String>> pluginSets = new HashMap<>();
    private final List<SdkRegistryListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(SdkRegistryListener listener) {
        listeners.add(listener);
    }

    synchronized Map<String, Set<String>> getPluginSets() {
        return new HashMap<>(pluginSets);
    }

    /** How the registry takes part in ConfigStore's callbacks: it has nothing to wait for, so the action runs now. */
    Lifecycle getScheduler() {
        return new Lifecycle() {
            @Override
            public void dispatch(Configuration target, Runnable action) {
                action.run();
            }

            @Override
            public void runInline(Configuration target, Runnable action) {
                action.run();
            }
        };
    }
}
