package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the server whether a pairing key is valid; the answer is set in the given flag.
 */
class ValidationTask implements Runnable {
    private final String key;
    private final NetworkClient networkClient;
    private final AtomicBoolean valid;

    ValidationTask(String key, NetworkClient networkClient, Context context, SdkContext sdkContext, AtomicBoolean valid) {
        this.key = key;
        this.networkClient = networkClient;
        this.valid = valid;
    }

    @Override
    public void run() {
        // The validation address is a hidden string and stays blank, so the request fails as a bad URL.
        HttpURLConnection connection = networkClient.requestSync("", key);
        valid.set(connection != null);
    }
}
