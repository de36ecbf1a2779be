package com.apptimize;

import java.util.Collections;
import java.util.Set;

/**
 * Recomputes the experiments when an SDK makes itself known or changes its values, since targeting reads them.
 */
class RegistryListener implements SdkRegistryListener {
    final ExperimentManager manager;

    RegistryListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSdkRegistered(String name) {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    @Override
    public void onSdkValuesChanged(String name, Set<String> values) {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
