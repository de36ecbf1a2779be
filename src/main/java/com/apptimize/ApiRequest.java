package com.apptimize;

import java.io.InputStream;

/**
 * One request that {@link NetworkClient} sends: its URL, its optional body and how its response is read.
 */
abstract class ApiRequest<T> {
    /** The name the request is logged under. */
    final String name;
    String url;
    /** The body to send; null for a request without one. */
    String postData;
    /** The value of the request's own header; null for none. */
    String contentType;

    ApiRequest(NetworkClient client) {
        this.name = getClass().getSimpleName();
    }

    /** Reads the server's answer to a successful request; null when it cannot be read. */
    abstract T readResponse(InputStream inputStream);
}
