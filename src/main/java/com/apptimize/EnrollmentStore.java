package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When this device was enrolled in each experiment it is in, and in which of them the app ran the experiment's code
 * (took part). Kept in the app's preferences when the library keeps its state on the device.
 */
class EnrollmentStore {
    private static final String TAG = EnrollmentStore.class.getSimpleName();
    private static final String PREFERENCES = "apptimize_enrollment";
    private static final String KEY_TIMES = "times";
    private static final String KEY_PARTICIPATED = "participated";

    private final Clock clock;
    private final SharedPreferences preferences;
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Set<Long> participated = new HashSet<>();

    EnrollmentStore(SdkContext core) {
        this.clock = core.getClock();
        this.preferences = core.getConfig().isPersistenceEnabled()
                ? core.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
        load();
    }

    /** Takes the experiments the device is enrolled in now: new ones get the current time, left ones are dropped. */
    synchronized void update(ExperimentsState state) {
        if (state == null) {
            return;
        }
        Set<Long> ids = state.getExperimentIds();
        long now = clock.now();
        for (Long id : ids) {
            if (!enrollmentTimes.containsKey(id)) {
                enrollmentTimes.put(id, now);
            }
        }
        enrollmentTimes.keySet().retainAll(ids);
        participated.retainAll(ids);
        save();
    }

    synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<>(enrollmentTimes);
    }

    synchronized boolean hasParticipated(long testId) {
        return participated.contains(testId);
    }

    /** @return true the first time the device takes part in the experiment */
    synchronized boolean markParticipated(long testId) {
        if (!participated.add(testId)) {
            return false;
        }
        save();
        return true;
    }

    private void load() {
        if (preferences == null) {
            return;
        }
        try {
            JSONObject times = new JSONObject(preferences.getString(KEY_TIMES, "{}"));
            for (Iterator<String> keys = times.keys(); keys.hasNext(); ) {
                String key = keys.next();
                enrollmentTimes.put(Long.valueOf(key), times.getLong(key));
            }
            JSONArray ids = new JSONArray(preferences.getString(KEY_PARTICIPATED, "[]"));
            for (int i = 0; i < ids.length(); i++) {
                participated.add(ids.getLong(i));
            }
        } catch (Exception e) {
            Log2.logWarning(TAG, "", e);
            enrollmentTimes.clear();
            participated.clear();
        }
    }

    private void save() {
        if (preferences == null) {
            return;
        }
        JSONObject times = new JSONObject();
        for (Map.Entry<Long, Long> entry : enrollmentTimes.entrySet()) {
            times.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        preferences.edit().putString(KEY_TIMES, times.toString())
                .putString(KEY_PARTICIPATED, new JSONArray(participated).toString()).apply();
    }
}
