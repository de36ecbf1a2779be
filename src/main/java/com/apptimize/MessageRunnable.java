/*
 * Wraps one message and its client, so that running it delivers the message through sendWithRetry.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable {
    final MessengerClient messenger;
    final Message msg;

    MessageRunnable(MessengerClient messenger, Message msg) {
        this.messenger = messenger;
        this.msg = msg;
    }

    @Override
    public void run() {
        messenger.sendWithRetry(msg);
    }
}
