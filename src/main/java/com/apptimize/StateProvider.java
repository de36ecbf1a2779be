/*
 * Gives access to a Store and PersistedSettings, plus a clear operation.
 */
package com.apptimize;

public interface StateProvider {
    Store getStore();
    PersistedSettings getSettings();
    void clear();
}
