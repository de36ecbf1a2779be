package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotRetryTask implements Runnable {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ErrorTracker errorTracker;

    ScreenshotRetryTask(ErrorTracker errorTracker, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.errorTracker = errorTracker;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int stage = errorTracker.shotIndex + 1;
            JSONObject errorObject = errorTracker.buildShotMessage(shotBitmap, errorTracker.captureSession, stage, viewHierarchy);
            if (errorObject != null) {
                errorTracker.sendMessage(errorObject);
                errorTracker.shotIndex = stage;
            }
        } catch (ScopedException e) {
            errorTracker.retryScheduler.sendDelayed(200L);
        }
    }
}
