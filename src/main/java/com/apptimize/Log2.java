/*
 * Routes every logging call through two shared methods that decide whether a message is printed to
 * Android's log and whether it is also passed to LogForwarder. Each public method fixes three
 * things: a level, a force flag and a local-only flag. When DebugFlags.debug is off, only the
 * force variants do anything, and the caller's tag is replaced by a fixed entry from the message
 * table. Forwarding happens before the level filter, so a forced message below the level set by
 * setLogLevel is still forwarded but not printed.
 */
package com.apptimize;

import android.util.Log;

public class Log2 {

    /**
     * Decoded once when the class loads and shared by both logMessage overloads: entries 9 and 3
     * are the replacement tags, and the remaining ten are prefixes put before the message, one for
     * each level in each overload.
     */
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Read only in logMessage's printing step, and only when debug is off: a message is dropped
     * when this value's ordinal is greater than the message level's ordinal. It is a plain static
     * field written by setLogLevel.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    public static int sequence = 0;
    public static boolean enabled;
    public static int counter;
    public static int flags;

    // XOR-decodes an obfuscated string literal
    private static String decode(String s)
    {
        // Each character is XORed with one of five keys, picked by its position, and the result is
        // interned so equal decoded strings share one instance. Applying it twice gives back the
        // input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats with period five; for example index 7 uses the key for 7 % 5 = 2,
            // the same as index 2.
            switch (i % 5)
            {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel logLevel)
    {
        // Changes only what is printed when debug is off; forwarding and debug builds ignore this
        // setting.
        Log2.logLevel = logLevel;
    }

    /**
     * Copies a throwable chain, keeping only the messages and the top stack frame of each.
     */
    private static Throwable truncateThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        // The cause chain is copied by recursing first, so the copy has one plain Throwable per
        // link with the original message. The original exception class is not kept.
        Throwable truncatedThrowable = new Throwable(throwable.getMessage(), Log2.truncateThrowable(throwable.getCause()));
        // An empty trace is set explicitly; otherwise the new Throwable would keep the trace
        // captured at its construction here inside the logger.
        if (throwable.getStackTrace().length == 0) {
            truncatedThrowable.setStackTrace(new StackTraceElement[0]);
        } else {
            // keep only the top frame
            StackTraceElement[] elements = new StackTraceElement[1];
            elements[0] = throwable.getStackTrace()[0];
            truncatedThrowable.setStackTrace(elements);
        }
        return truncatedThrowable;
    }

    public static void logDebug(final String tag, final String s)
    {
        // The log* methods run only when DebugFlags.debug is set; in other builds they return at
        // once without printing or forwarding.
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, s);
    }

    public static void logDebug(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, s, throwable);
    }

    public static void logError(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, s);
    }

    public static void logError(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, s, throwable);
    }

    public static void logInfo(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, s);
    }

    public static void logInfo(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, s, throwable);
    }

    public static void logVerbose(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, s);
    }

    public static void logWarning(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, s);
    }

    public static void logWarning(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, s, throwable);
    }

    public static void forceDebug(final String tag, final String s)
    {
        // The force* methods skip the debug check, so they forward and, subject to the level
        // filter, print even when debug is off.
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, s);
    }

    public static void forceDebug(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, s, throwable);
    }

    public static void forceError(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, s);
    }

    public static void forceError(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, s, throwable);
    }

    public static void forceInfo(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, s);
    }

    public static void forceInfo(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, s, throwable);
    }

    public static void forceVerbose(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, s);
    }

    public static void forceVerbose(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, s, throwable);
    }

    public static void forceWarning(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, s);
    }

    public static void forceWarning(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, s, throwable);
    }

    // logging methods which are not passed on to LogForwarder

    public static void logDebugLocal(final String tag, final String s)
    {
        // These pass localOnly as true, so the message is never handed to LogForwarder but still
        // goes through the same debug, force and level checks.
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, s);
    }

    public static void logDebugLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, s, throwable);
    }

    public static void logErrorLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, s);
    }

    public static void logErrorLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, s, throwable);
    }

    public static void logInfoLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, s);
    }

    public static void logInfoLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, s, throwable);
    }

    public static void logWarningLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, s);
    }

    public static void logWarningLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, s, throwable);
    }

    public static void forceDebugLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, s);
    }

    public static void forceErrorLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, s);
    }

    public static void forceErrorLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, s, throwable);
    }

    public static void forceInfoLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, true, tag, s);
    }

    public static void forceVerboseLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, s);
    }

    public static void forceWarningLocal(final String tag, final String s)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, s);
    }

    public static void forceWarningLocal(final String tag, final String s, final Throwable throwable)
    {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, s, throwable);
    }

    private static void logMessage(ApptimizeOptions.LogLevel level, boolean forceLog, boolean localOnly, String tag, String s)
    {
        // Neither debug mode nor a force flag means the message is dropped before any tag change,
        // forwarding or printing.
        if (!DebugFlags.debug && !forceLog)
        {
            return;
        }
        // Debug runs keep the caller's tag; other runs print and forward every message under one
        // fixed tag.
        tag = DebugFlags.debug ? tag : messages[9];
        if (!localOnly)
            LogForwarder.forward(level.getTag(), tag, s, null);
        // Example: if logLevel is WARNING and WARNING's ordinal is above INFO's, a forced INFO
        // message is forwarded but returns here unprinted. With debug on, every level prints.
        if (!DebugFlags.debug && logLevel.ordinal() > level.ordinal())
            return;
        // Each level gets its own prefix from the table; a level not listed in the switch prints
        // nothing.
        switch (level)
        {
            case VERBOSE:
                Log.v(tag, messages[11] + s);
                break;
            case DEBUG:
                Log.d(tag, messages[6] + s);
                break;
            case INFO:
                Log.i(tag, messages[10] + s);
                break;
            case WARNING:
                Log.w(tag, messages[8] + s);
                break;
            case ERROR:
                Log.e(tag, messages[7] + s);
                break;
        }
    }

    private static void logMessage(ApptimizeOptions.LogLevel level, boolean forceLog, boolean localOnly, String tag, String s, Throwable throwable)
    {
        if (!DebugFlags.debug && !forceLog)
        {
            return;
        }
        // This overload uses a different replacement tag from the two-argument path.
        tag = DebugFlags.debug ? tag : messages[3];
        // Truncation applies only when debug is off and HookRegistry has entries. Both the
        // forwarded throwable and the printed one are then the reduced copy, and a null throwable
        // stays null.
        if (HookRegistry.hasEntries() && !DebugFlags.debug)
        {
            throwable = Log2.truncateThrowable(throwable);
        }
        if (!localOnly)
            LogForwarder.forward(level.getTag(), tag, s, throwable);
        if (!DebugFlags.debug && logLevel.ordinal() > level.ordinal())
            return;
        // The prefix indices here differ from those in the overload without a throwable, so output
        // with and without an exception can be told apart.
        switch (level)
        {
            case VERBOSE:
                Log.v(tag, messages[4] + s, throwable);
                break;
            case DEBUG:
                Log.d(tag, messages[5] + s, throwable);
                break;
            case INFO:
                Log.i(tag, messages[0] + s, throwable);
                break;
            case WARNING:
                Log.w(tag, messages[2] + s, throwable);
                break;
            case ERROR:
                Log.e(tag, messages[1] + s, throwable);
                break;
        }
    }
}
