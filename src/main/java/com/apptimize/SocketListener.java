package com.apptimize;

import org.json.JSONObject;

/**
 * Told of the editor link's state and of each message the editor sends.
 */
interface SocketListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onDisconnected();
}
