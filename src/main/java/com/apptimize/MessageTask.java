/*
 * A Runnable that holds one JSON message and, when run, passes it with the handler's host to
 * ExperimentHost.executeMessage.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageTask implements Runnable {
    final JSONObject message;
    final WysiwygEventHandler handler;

    MessageTask(WysiwygEventHandler handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        ExperimentHost.executeMessage(handler.host, this.message);
    }
}
