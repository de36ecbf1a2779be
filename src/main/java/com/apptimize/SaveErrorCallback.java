package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Details of a setting that could not be saved, for the error report: its key and the error.
 */
class SaveErrorCallback extends HashMap<String, Object> {
    SaveErrorCallback(SettingsStore2 store, SettingHolder<?> entry, JSONException error) {
        put(entry.getRegistry().getKey(), String.valueOf(error.getMessage()));
    }
}
