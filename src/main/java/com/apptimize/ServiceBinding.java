package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The messenger client's connection to {@link ApptimizeService}: once bound it registers with the service;
 * when the service goes away it starts over.
 */
class ServiceBinding implements ServiceConnection {
    private final MessengerClient client;

    ServiceBinding(MessengerClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.serviceMessenger = new Messenger(service);
        client.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.reset();
    }
}
