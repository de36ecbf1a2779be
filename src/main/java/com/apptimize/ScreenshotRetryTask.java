/*
 * Sends one screenshot with its view hierarchy as the next stage of a capture session. If the
 * session is not connected, it asks the session's retry scheduler to run again after a delay of
 * 200.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotRetryTask implements Runnable {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final CaptureSession capture;

    ScreenshotRetryTask(CaptureSession capture, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.capture = capture;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The stage is derived from shotIndex but written back only after a successful send,
            // so a retry or a null message reuses the same stage. For example, index 2 sends stage
            // 3 and stores 3 only on success.
            int stage = capture.shotIndex + 1;
            JSONObject shotMessage = capture.buildShotMessage(shotBitmap, capture.captureSession, stage, viewHierarchy);
            if (shotMessage != null) {
                capture.sendMessage(shotMessage);
                capture.shotIndex = stage;
            }
        } catch (NotConnectedException e) {
            capture.retryScheduler.runAfter(200L);
        }
    }
}
