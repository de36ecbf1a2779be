package com.apptimize;

import org.json.JSONObject;

/**
 * The live editor's preview: the changes it shows in place of the configuration's, once the editor started a session.
 */
class WysiwygSession {
    private final ExperimentHost host;
    private boolean started;
    private JSONObject preview;

    WysiwygSession(ExperimentHost host) {
        this.host = host;
    }

    synchronized void start() {
        started = true;
    }

    /** Shows the editor's new preview. */
    void update(JSONObject data) {
        synchronized (this) {
            preview = data;
        }
        host.refresh();
    }

    /** Drops the preview: the configuration's changes are shown again. */
    void reset() {
        synchronized (this) {
            preview = null;
        }
        host.refresh();
    }

    synchronized JSONObject getPreview() {
        return started ? preview : null;
    }
}
