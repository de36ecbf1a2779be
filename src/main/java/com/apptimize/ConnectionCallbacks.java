package com.apptimize;

/**
 * The editor link's listener on its {@link Connector}: once let through, the link opens its socket.
 */
class ConnectionCallbacks {
    private final WebSocketConnection connection;

    ConnectionCallbacks(WebSocketConnection connection) {
        this.connection = connection;
    }

    void onReady() {
        connection.openSocket();
    }
}
