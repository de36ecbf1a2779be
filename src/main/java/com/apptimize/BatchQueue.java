package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The image URIs named by the changes being parsed, each once, in order.
 */
class BatchQueue {
    private final List<URI> uris = new ArrayList<URI>();

    void reset() {
        uris.clear();
    }

    void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
