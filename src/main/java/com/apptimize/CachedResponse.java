package com.apptimize;

import java.util.Date;

/**
 * A record read back by {@link ResponseStore}: when it was written, and its text.
 */
class CachedResponse {
    private final Date timestamp;
    private final String body;

    CachedResponse(Date timestamp, String body) {
        this.timestamp = timestamp;
        this.body = body;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getBody() {
        return body;
    }
}
