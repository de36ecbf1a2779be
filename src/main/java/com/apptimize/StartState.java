package com.apptimize;

import android.content.Context;

import java.util.Properties;

/**
 * The app's start as its main-thread part sees it: the app key, the configurable properties' switches, and the
 * setup checks that decide whether the live editor may connect.
 */
final class StartState {
    private final Context context;
    private final String appKey;
    private final Properties properties;
    private final EditorClient editor;

    StartState(Context context, String appKey, Properties properties, EditorClient editor) {
        this.context = context;
        this.appKey = appKey;
        this.properties = properties;
        this.editor = editor;
    }

    /** A switch of the configurable properties; on unless the app turned it off. */
    boolean isEnabled(String property) {
        String value = properties.getProperty(property);
        return value == null || Boolean.parseBoolean(value);
    }

    /** Runs the setup checks that need the library's context: the editor may connect only to a debuggable app. */
    void attach(SdkContext core) {
        editor.setOptedOut(!SetupChecks.isDebuggable(context, core));
    }

    String getAppKey(Context context) {
        return appKey;
    }

    /** The start is done: the editor link follows the app from now on (it opens while an activity is started). */
    void finish() {
        editor.sync();
    }
}
