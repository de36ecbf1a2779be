package com.apptimize;

public interface StateProvider {
    Store getStore();
    Settings getSettings();
    void clear();
}
