/*
 * Passes each outcome of a URLs fetch on to ConfigManager. On success, the hash that was fetched
 * goes along with the response.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class UrlsRequestCallback implements ResponseCallback<JSONObject> {
    final String fetchedUrlsHash;
    /**
     * Set to true on success, not-modified and offline, and left unchanged on failure.
     */
    final AtomicBoolean answered;
    final ConfigManager configManager;

    UrlsRequestCallback(ConfigManager outer, AtomicBoolean success, String urlsHash) {
        this.configManager = outer;
        this.answered = success;
        this.fetchedUrlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject object, HttpURLConnection connection) {
        this.answered.set(true);
        // The hash given at construction goes along with the response, pairing it with the URL set
        // that was requested.
        this.configManager.handleResponse(object, connection, this.fetchedUrlsHash);
    }

    @Override
    public void onFailure() {
        this.configManager.onFetchFailed();
    }

    @Override
    public void onNotModified() {
        this.answered.set(true);
        this.configManager.onFetchNotModified();
    }

    @Override
    public void onOffline() {
        this.answered.set(true);
        this.configManager.onFetchOffline();
    }
}
