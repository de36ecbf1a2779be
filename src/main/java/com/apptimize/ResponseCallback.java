package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of a request made through {@link NetworkClient}: exactly one method is called.
 */
interface ResponseCallback<T> {
    /** The server answered 200; the response is parsed and the connection's headers can be read. */
    void onSuccess(T response, HttpURLConnection connection);

    /** The server answered 304: what the library already has is current. */
    void onNotModified();

    /** The request was not sent, or the server gave another answer, or the response could not be read. */
    void onFailure();

    /** The device is offline, so the request was not tried. */
    void onOffline();
}
