package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's own bound service, the hub through which the app's processes keep the library's stores in
 * step. Each process's {@link MessengerClient} registers its reply messenger here (by process id); a call
 * (1) or a save notice (3) one process sends is passed on to the others; a start (4) is answered; a stop (5)
 * drops the process; a close (6) drops all and stops the service. The app's manifest declares it.
 */
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();
    private static final Map<Integer, Messenger> clients = new HashMap<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            handle(message);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    void handle(Message message) {
        switch (message.what) {
            case 1:
            case 3:
                relay(message);
                break;
            case 2:
                // The process id's key is a hidden string and stays blank.
                synchronized (clients) {
                    clients.put(message.getData().getInt(""), message.replyTo);
                }
                break;
            case 4:
                send(message.replyTo, Message.obtain(null, 4), message.arg1);
                break;
            case 5:
                synchronized (clients) {
                    clients.remove(message.arg1);
                }
                break;
            case 6:
                synchronized (clients) {
                    clients.clear();
                }
                stopSelf();
                break;
            default:
                break;
        }
    }

    /** Passes the message on to every registered process but its sender. */
    static void relay(Message message) {
        int sender = message.getData().getInt("");
        Map<Integer, Messenger> targets;
        synchronized (clients) {
            targets = new HashMap<>(clients);
        }
        for (Map.Entry<Integer, Messenger> client : targets.entrySet()) {
            if (client.getKey() != sender) {
                send(client.getValue(), Message.obtain(message), client.getKey());
            }
        }
    }

    private static void send(Messenger target, Message message, int pid) {
        try {
            target.send(message);
        } catch (RemoteException e) {
            Log2.logWarning(TAG, "", e);
            synchronized (clients) {
                clients.remove(pid);
            }
        }
    }
}
