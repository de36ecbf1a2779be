package com.apptimize;

public interface StateProvider {
    Store getStore();
    SettingsStore2 getSettings();
    void clear();
}
