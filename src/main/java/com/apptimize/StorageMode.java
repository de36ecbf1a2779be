package com.apptimize;

import android.content.Context;

/**
 * Modes the library opens its shared preferences with.
 */
final class StorageMode {
    /** Reload the preferences when another process changed them. */
    @SuppressWarnings("deprecation")
    static final int MULTI_PROCESS = Context.MODE_MULTI_PROCESS;

    private StorageMode() {
    }
}
