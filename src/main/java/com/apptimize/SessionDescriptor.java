package com.apptimize;

/**
 * A handle that reports log events to an {@link EventRecorder} under one tag, without
 * writing them to the log.
 */
class SessionDescriptor {
    private final EventRecorder recorder;
    private final String tag;

    SessionDescriptor(EventRecorder recorder, String tag) {
        this.recorder = recorder;
        this.tag = tag;
    }

    void record(String message, String object) {
        recorder.logQuietEvent(tag, message, object);
    }
}
