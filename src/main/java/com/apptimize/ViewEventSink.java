package com.apptimize;

import org.json.JSONObject;

/**
 * Takes the payloads of the visual changes shown (and those the live editor sends): a change names the experiment
 * it belongs to, which the device then takes part in.
 */
class ViewEventSink implements PayloadSink {

    @Override
    public void dispatch(Object payload) {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && payload instanceof Number) {
            manager.enrollById(((Number) payload).longValue());
        }
    }

    /** An event the live editor sent: its payload is taken as a shown change's. */
    void process(JSONObject event) {
        dispatch(JsonUtils.unwrap(event));
    }
}
