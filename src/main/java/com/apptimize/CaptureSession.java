package com.apptimize;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The editor's capture session: sends the editor screenshots of the app with their view
 * hierarchy, and requests for the images the app's experiments show, over the editor's
 * connection. A screenshot that can't go out yet is kept and tried again after a delay. The
 * messages' keys are among the hidden strings and stay blank.
 */
class CaptureSession {
    static final String TAG = CaptureSession.class.getSimpleName();

    private static final String[] KEYS = {"", "", "", ""};

    private final SdkContext context;
    private final WebSocketConnection connection;

    /** Sends the kept screenshot again when it fires. */
    final DelayedRunner retryScheduler;
    /** The index of the last screenshot sent in this session. */
    int shotIndex;
    /** The editor's id of the capture session; null when none is running. */
    String captureSession;

    private Bitmap pendingShot;
    private JSONArray pendingHierarchy;

    CaptureSession(SdkContext context, WebSocketConnection connection) {
        this.context = context;
        this.connection = connection;
        this.retryScheduler = context.getClock().createSender(new Runnable() {
            @Override
            public void run() {
                retry();
            }
        });
    }

    /**
     * Builds the message of a screenshot of the session.
     * @return the message, or null when no session is running
     * @throws NotConnectedException when the connection is not ready; the shot is kept for the retry
     */
    synchronized JSONObject buildShotMessage(Bitmap shot, String session, int stage,
                                             JSONArray hierarchy) throws NotConnectedException {
        if (session == null) {
            return null;
        }
        if (!connection.isConnected()) {
            pendingShot = shot;
            pendingHierarchy = hierarchy;
            throw new NotConnectedException(this);
        }
        pendingShot = null;
        pendingHierarchy = null;

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);

        JSONObject message = new JSONObject();
        message.put(KEYS[0], session);
        message.put(KEYS[1], stage);
        message.put(KEYS[2], hierarchy);
        message.put(KEYS[3], Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        return message;
    }

    void sendMessage(JSONObject message) {
        connection.send(message);
    }

    static void sendReport(CaptureSession tracker, JSONObject message) {
        tracker.sendMessage(message);
    }

    /** Asks the editor for the image at a URI, in the background. */
    void request(URI uri) {
        context.getDispatcher().post(ThreadType.BACKGROUND, new UriReportTask(this, uri));
    }

    private synchronized void retry() {
        if (pendingShot != null) {
            context.getDispatcher().post(ThreadType.BACKGROUND,
                    new ScreenshotRetryTask(this, pendingShot, pendingHierarchy));
        }
    }
}
