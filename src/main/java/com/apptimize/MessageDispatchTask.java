/*
 * Pairs one Message with its MessengerClient as a Runnable, so sendWithRetry can run later on any
 * thread or executor.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {
    final MessengerClient messenger;
    final Message message;

    MessageDispatchTask(MessengerClient messenger, Message message) {
        this.messenger = messenger;
        this.message = message;
    }

    @Override
    public void run() {
        messenger.sendWithRetry(message);
    }
}
