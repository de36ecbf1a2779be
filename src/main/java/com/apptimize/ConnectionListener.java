package com.apptimize;

import org.json.JSONObject;

/**
 * The editor sender's listener on its link: greets the editor on connect, routes each message it sends,
 * and stops the queue from going out while the link is down.
 */
class ConnectionListener implements SocketListener {
    private final EditorClient sender;

    ConnectionListener(EditorClient sender) {
        this.sender = sender;
    }

    @Override
    public void onConnected() {
        // The greeting's keys are hidden strings and stay blank.
        JSONObject hello = new JSONObject();
        hello.put("", sender.apiKey);
        hello.put("", sender.environment);
        hello.put("", SetupChecks.resolveDeviceName(Apptimize.options, sender.deviceId));
        hello.put("", sender.deviceId);
        sender.transport.send(hello);
    }

    @Override
    public void onMessage(JSONObject message) {
        sender.handleMessage(message, sender.sessionInfo);
    }

    @Override
    public void onDisconnected() {
        sender.setEditorReady(false);
    }
}
