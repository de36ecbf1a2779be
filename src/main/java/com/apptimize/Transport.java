/*
 * Runs the editor link's websocket so that it can be reopened. open builds and connects a new
 * daemon client, close shuts the current one, and send writes bytes through it. Each client
 * callback first checks, under the Transport's lock, that its client is still the current one. A
 * late event from a replaced client therefore never reaches the handler.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The editor link's websocket, on the Java-WebSocket client. A client connects only once, so each
 * {@link #open()} starts a fresh one; events of a client that was replaced are dropped.
 */
class Transport {
    private final URI uri;
    private final SocketEventHandler handler;
    private WebSocketClient client;

    Transport(URI uri, SocketEventHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    synchronized void open() {
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (isCurrent(this)) handler.onOpen();
            }

            @Override
            public void onMessage(String text) {
                if (isCurrent(this)) handler.onText(text);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // The frame's remaining bytes are copied into a fresh array before the currency
                // check, so the handler gets bytes it owns.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                if (isCurrent(this)) handler.onBinary(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (isCurrent(this)) handler.onClosed(code, reason);
            }

            @Override
            public void onError(Exception e) {
                if (isCurrent(this)) handler.onFailure(e);
            }
        };
        client.setDaemon(true);
        client.connect();
    }

    synchronized void close() {
        if (client != null) {
            client.close();
        }
    }

    void send(byte[] data) throws IOException {
        // The client is read under the lock but used outside it, so a slow send does not hold up
        // open, close or the callbacks' checks.
        WebSocketClient current;
        synchronized (this) {
            current = client;
        }
        try {
            current.send(data);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Compares by identity: each anonymous client passes itself, and it matches only until the
     * next open replaces the field.
     */
    private synchronized boolean isCurrent(WebSocketClient c) {
        return client == c;
    }
}
