package com.apptimize;

/** The states of the editor link. */
enum ConnectionState {
    STOPPED, STARTING, OPENING, CONNECTED, CLOSED, RECONNECT_PENDING
}
