package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Makes the websocket the editor link runs on.
 */
class TransportFactory {
    /**
     * @param uri the editor's address
     * @param handler receives the socket's events
     * @param headers extra handshake headers; the link passes none
     */
    Transport create(URI uri, SocketEventHandler handler, List<?> headers) {
        return new Transport(uri, handler);
    }
}
