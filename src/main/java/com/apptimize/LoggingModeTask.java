package com.apptimize;

import java.util.HashMap;

/**
 * Runnable that turns Apptimize's logging mode on or off under Apptimize.lock. It does nothing
 * when the kill switch's log call returns true.
 */
final class LoggingModeTask implements Runnable {
    private static final String logText;
    final boolean mode;

    LoggingModeTask(boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // A null kill switch always lets the change go ahead. Otherwise log returning true
            // skips both the reset and the mode change.
            if (Apptimize.killSwitch == null || !Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logText)) {
                // Turning logging off replaces both maps with new empty ones, so entries gathered
                // while logging was on are dropped.
                if (!this.mode) {
                    Apptimize.loggedVariables = new HashMap<>();
                    Apptimize.loggedResults = new HashMap<>();
                }
                Apptimize.loggingMode = this.mode;
            }
        }
    }

    static {
        // Sets logText once, when the class is loaded.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // Strings of exactly one character are decoded before the length check
        boolean decodeNow = length == 1;
        while (true) {
            if (decodeNow) {
                int at = pos;
                do {
                    chars[at] = (char) (chars[at] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? '\u0013' : '<' : '\u0012' : '.' : 'l'));
                    pos++;
                    at = length;
                } while (length == 0);
                decodeNow = false;
            } else if (length <= pos) {
                logText = new String(chars).intern();
                break;
            } else {
                decodeNow = true;
            }
        }
    }
}
