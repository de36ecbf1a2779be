package com.apptimize;

/**
 * Facts about this build of the library.
 */
final class BuildInfo {
    private static final String VERSION = "1.0";

    private BuildInfo() {
    }

    /** The library's version, which SDK-version-specific configuration entries name. */
    static String getVersion() {
        return VERSION;
    }
}
