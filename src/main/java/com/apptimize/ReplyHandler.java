package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles what {@link ApptimizeService} passes to this process: another process's call (1) is replayed,
 * its save notice (3) is checked, the answer to a start (4) tells the client it is ready.
 */
class ReplyHandler extends Handler {
    private final MessengerClient client;

    ReplyHandler(MessengerClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                client.replayCall(message);
                break;
            case 3:
                client.scheduleCheck(message);
                break;
            case 4:
                client.onReady();
                break;
            default:
                super.handleMessage(message);
        }
    }
}
