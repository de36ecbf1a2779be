package com.apptimize;

/**
 * Switches for debugging the library itself; all off in a release.
 */
public class DebugFlags {
    /** Logs every message with its own tag, whatever the log level. */
    public static boolean debug;
    /** Logs the objects attached to reported events. */
    public static boolean verbose;
    /** Traces property setters on bound views. */
    public static boolean traceMethods;
    /** Leaves method hooking off on Lollipop and later. */
    public static boolean lollipopHooksDisabled;
    /** Lets the hooking helper change its own log level. */
    public static boolean nativeLoggingEnabled;
    /** When set, the URL format the configuration is fetched from instead of the built-in one. */
    public static String fetchFormatOverride;
    /** The address of the visual editor's websocket; on this machine unless pointed elsewhere. */
    public static String editorUrl = "ws://127.0.0.1:8443/";
}
