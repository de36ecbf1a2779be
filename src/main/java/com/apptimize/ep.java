package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ep implements rl<JSONObject> {
    final String val$urlsHash;
    final AtomicBoolean val$success;
    final dj this$0;

    ep(dj outer, AtomicBoolean success, String urlsHash) {
        this.this$0 = outer;
        this.val$success = success;
        this.val$urlsHash = urlsHash;
    }

    @Override
    public void a(JSONObject object, HttpURLConnection connection) {
        this.val$success.set(true);
        this.this$0.a(object, connection, this.val$urlsHash);
    }

    @Override
    public void b() {
        this.this$0.j();
    }

    @Override
    public void c() {
        this.val$success.set(true);
        this.this$0.g();
    }

    @Override
    public void a() {
        this.val$success.set(true);
        this.this$0.f();
    }
}
