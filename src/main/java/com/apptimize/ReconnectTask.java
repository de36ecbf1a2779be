package com.apptimize;

import java.util.TimerTask;

/**
 * Opens the editor link again once the wait after a close is over.
 */
class ReconnectTask extends TimerTask {
    private final WebSocketConnection connection;

    ReconnectTask(WebSocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.onReconnectTimeout();
    }
}
