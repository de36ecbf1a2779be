package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The details of a replayed call after which this process's store did not match the sender's: the store,
 * the call, its values and both checksums. The report's keys are hidden strings and stay blank, so the
 * entries share one key.
 */
class ValueConflictReport extends HashMap<String, Object> {
    private static final String[] KEYS = {"", "", "", "", ""};

    ValueConflictReport(MessengerClient client, String storeName, String key, Object[] values, long epoch, long serverEpoch) {
        put(KEYS[0], storeName);
        put(KEYS[1], key);
        put(KEYS[2], Arrays.toString(values));
        put(KEYS[3], epoch);
        put(KEYS[4], serverEpoch);
    }
}
