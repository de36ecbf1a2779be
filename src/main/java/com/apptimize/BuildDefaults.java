package com.apptimize;

/**
 * Values built into this build of the library.
 */
final class BuildDefaults {
    /**
     * The key the configuration is fetched with when the properties name no environment. None is built in,
     * so ConfigManager tries the candidate keys of the session state.
     */
    static final String defaultAppKey = null;

    private BuildDefaults() {
    }
}
