/*
 * A response callback that passes the connection from a successful request back to its caller
 * through a shared AtomicReference. Offline and not-modified results are ignored, and a failure
 * only logs an info message under NetworkClient's tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptureCallback implements ResponseCallback<String> {
    final AtomicReference successConnection;
    final NetworkClient networkClient;
    private static final String failureMessage = decode("");

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so running the
        // routine twice returns the input. The result is interned, so equal decoded strings share
        // one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ConnectionCaptureCallback(NetworkClient networkClient, AtomicReference successConnection) {
        this.networkClient = networkClient;
        this.successConnection = successConnection;
    }

    @Override
    public void onSuccess(String response, HttpURLConnection connection) {
        // Only the connection is stored and the response body is dropped; the caller reads the
        // shared reference after the request.
        successConnection.set(connection);
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onFailure() {
        Log2.forceInfo(NetworkClient.tag, failureMessage);
    }
}
