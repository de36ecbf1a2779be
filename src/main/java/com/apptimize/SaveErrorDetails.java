package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Details of a setting that could not be saved, for the error report: its key and the error.
 */
class SaveErrorDetails extends HashMap<String, Object> {
    SaveErrorDetails(PersistedSettings store, SettingHolder<?> entry, JSONException error) {
        put(entry.getSetting().getKey(), String.valueOf(error.getMessage()));
    }
}
