/*
 * Wraps one Message in a Runnable so that running it later passes that message to the client's
 * sendWithRetry.
 */
package com.apptimize;

import android.os.Message;

class HandlerMessageTask implements Runnable {
    final Message msg;
    final MessengerClient messengerClient;

    HandlerMessageTask(MessengerClient messengerClient, Message message){
        this.messengerClient = messengerClient;
        this.msg = message;
    }

    @Override
    public void run() {
        messengerClient.sendWithRetry(msg);
    }

}
