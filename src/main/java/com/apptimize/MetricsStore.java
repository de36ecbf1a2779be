package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metrics the app logged and the experiments it ran since the last upload, the time they last changed, and the
 * library's latest variant state, which each new computation of the experiments starts from.
 */
class MetricsStore {
    private final Clock clock;
    private final Map<String, Double> metrics = new HashMap<>();
    private final Set<Long> experiments = new HashSet<>();
    private ConfigSnapshot state = new ConfigSnapshot();
    private long lastChange;
    private boolean shutdown;

    MetricsStore(Clock clock) {
        this.clock = clock;
    }

    /** The variant state as it is now. */
    synchronized ConfigSnapshot now() {
        return state;
    }

    /** Keeps the variant state ConfigStore published last. */
    synchronized void setState(ConfigSnapshot state) {
        if (state != null) {
            this.state = state;
        }
    }

    /** When a metric or an experiment was last added, or the last session started; 0 when never. */
    synchronized long getLastChange() {
        return lastChange;
    }

    /** A new session started at this time. */
    synchronized void updateTimes(long time) {
        lastChange = time;
    }

    /** Adds the value to the metric's total. */
    synchronized void addMetric(String name, double value) {
        if (shutdown) {
            return;
        }
        Double total = metrics.get(name);
        metrics.put(name, total == null ? value : total + value);
        lastChange = clock.now();
    }

    /** Sets the metric's value. */
    synchronized void setMetric(String name, double value) {
        if (shutdown) {
            return;
        }
        metrics.put(name, value);
        lastChange = clock.now();
    }

    synchronized void addExperiment(long testId) {
        if (shutdown) {
            return;
        }
        experiments.add(testId);
        lastChange = clock.now();
    }

    /** What changed up to this time has been uploaded: it starts over. */
    synchronized void markUploaded(long time) {
        if (lastChange <= time) {
            metrics.clear();
            experiments.clear();
        }
    }

    synchronized void shutdown() {
        shutdown = true;
        metrics.clear();
        experiments.clear();
    }
}
