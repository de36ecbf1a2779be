package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class UrlsRequestCallback implements ResponseCallback<JSONObject> {
    final String val$urlsHash;
    final AtomicBoolean val$success;
    final ConfigManager this$0;

    UrlsRequestCallback(ConfigManager outer, AtomicBoolean success, String urlsHash) {
        this.this$0 = outer;
        this.val$success = success;
        this.val$urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject object, HttpURLConnection connection) {
        this.val$success.set(true);
        this.this$0.handleResponse(object, connection, this.val$urlsHash);
    }

    @Override
    public void onFailure() {
        this.this$0.onStop();
    }

    @Override
    public void onNotModified() {
        this.val$success.set(true);
        this.this$0.onPause();
    }

    @Override
    public void onOffline() {
        this.val$success.set(true);
        this.this$0.onSessionStart();
    }
}
