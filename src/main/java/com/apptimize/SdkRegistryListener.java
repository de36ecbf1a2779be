package com.apptimize;

import java.util.Set;

/**
 * Told by {@link SdkRegistry} when an SDK in the app makes itself known and when it changes its values.
 */
interface SdkRegistryListener {
    void onSdkRegistered(String name);

    void onSdkValuesChanged(String name, Set<String> values);
}
