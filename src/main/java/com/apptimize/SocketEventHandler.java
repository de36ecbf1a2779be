/*
 * Forwards each websocket callback unchanged to the matching WebSocketConnection method, keeping
 * no state of its own, so all handling lives in the connection.
 */
package com.apptimize;

/**
 * Passes the websocket's events on to its {@link WebSocketConnection}.
 */
class SocketEventHandler {
    private final WebSocketConnection connection;

    SocketEventHandler(WebSocketConnection connection) {
        this.connection = connection;
    }

    void onOpen() {
        connection.onOpened();
    }

    void onText(String text) {
        connection.handleTextMessage(text);
    }

    void onBinary(byte[] data) {
        connection.handleBinaryMessage(data);
    }

    /**
     * The close code and reason pass through as received.
     */
    void onClosed(int code, String reason) {
        connection.onClosed(code, reason);
    }

    void onFailure(Exception e) {
        connection.onFailure(e);
    }
}
