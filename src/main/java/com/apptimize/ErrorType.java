package com.apptimize;

import java.util.Locale;

/**
 * The kinds of errors the library reports about itself.
 */
public enum ErrorType {
    CACHED_RESPONSE,
    CACHE_STATE,
    DEVICE_PROPERTY,
    EMPTY_BODY,
    HOOK_METHOD_MISSING,
    HOOKS_NOT_RUNNING,
    LOG_EVENT,
    MESSAGE,
    MISSING_DEPENDENCY,
    REPLACED_CONTAINER_VIEW,
    SETTINGS_SAVE,
    STORAGE_ERROR,
    SYNC_FAILURE,
    UNTRUSTED_SIGNATURE,
    VALUE_CONFLICT,
    VARIABLE_MISMATCH;

    /** The name the error is reported under. */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
