package com.apptimize;

import java.util.Map;

/**
 * Told by ExperimentManager when the app uses an experiment and when it logs an event or a metric.
 */
interface EventListener {
    void onExperimentUsed(long testId);

    void onEvent(String eventName, EventType eventType, Map<String, Object> params);
}
