package com.apptimize;

/**
 * What the library tells the server about itself in each request's headers.
 */
public class AppInfo {
    /** The version the library reports itself under. */
    final String version;

    public AppInfo(String version) {
        this.version = version;
    }
}
