/*
 * Manages one socket connection to a URL as a state machine over ConnectionState and turns
 * transport callbacks into listener calls. connect moves STOPPED to STARTING and asks the
 * environment's connector to connect. openSocket, onOpened, onClosed, onReconnectTimeout,
 * disconnect and shutdown then move the state through OPENING, CONNECTED, CLOSED,
 * RECONNECT_PENDING and STOPPED. A close in any state other than STOPPED schedules a reopen after
 * three seconds, and shutdown sets STOPPED to end that cycle. Incoming messages reach the listener
 * only while CONNECTED, and outgoing messages are compressed before sending.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketConnection {

    private final String url;

    /**
     * Set once by setListener, and a second call throws. onOpened and the message handlers call it
     * without a null check, so it must be set before a connection opens.
     */
    private SocketListener listener;
    private final Transport socket;
    private final Clock timerProvider;

    /**
     * Holds the pending reconnect timer; it is replaced on each close and cleared when it fires.
     */
    private Timer reconnectTimer;
    private final SdkContext environment;

    ConnectionState state;

    static final String TAG = WebSocketConnection.class.getSimpleName();
    /**
     * Set when a failure occurs during a connection attempt, so that repeated failures while
     * OPENING log once; cleared by a successful open.
     */
    private boolean reconnecting;
    private final ConnectionCallbacks socketCallbacks;

    /**
     * Message table, transformed once in place by decode during class initialization; callers use
     * fixed indices into it.
     */
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });

    // Decodes the XOR-obfuscated string table
    private static String[] decode(String[] encoded) {
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // Each character is XORed with one of five masks chosen by position modulo 5, so the
            // sequence repeats every five characters, and running the pass twice restores the
            // input.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // The result overwrites the input slot, so the caller's own array is returned.
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    public WebSocketConnection(String url, TransportFactory transportFactory, SdkContext environment) {
        boolean flag = SdkFlags.enabled;
        reconnectTimer = null;
        state = ConnectionState.STOPPED;
        reconnecting = false;
        socketCallbacks = new ConnectionCallbacks(this);
        this.url = url;
        this.environment = environment;
        this.timerProvider = this.environment.getClock();

        // The transport is created with no cookies.
        List cookies = Collections.emptyList();
        SocketEventHandler eventHandler = new SocketEventHandler(this);
        // URI.create throws IllegalArgumentException for a malformed url, so construction fails
        // before any socket exists.
        this.socket = transportFactory.create(URI.create(url), eventHandler, cookies);
        if (flag) {
            int next = Log2.sequence;
            next++;
            Log2.sequence = next;
        }
    }

    public void setListener(SocketListener listener, boolean autoconnect) {
        synchronized (this) {
            // The null check makes the listener write-once. With autoconnect, connect runs while
            // this monitor is still held, which works because the lock is reentrant.
            if (this.listener == null) {
                this.listener = listener;
                if (autoconnect) {
                    this.connect();
                }
            } else {
                throw new IllegalStateException(STRINGS[5]);
            }
        }
    }

    final void openSocket() {
        synchronized (this) {
            // Opening from a state other than RECONNECT_PENDING is only logged, not refused, so
            // the first open after STARTING still proceeds; only STOPPED aborts it.
            if (this.state != ConnectionState.RECONNECT_PENDING) {
                Log2.logWarningLocal(TAG, STRINGS[11] + this.state);
            }
            if (this.state == ConnectionState.STOPPED) {
                Log2.logDebugLocal(TAG, STRINGS[10]);
                return;
            }

            this.state = ConnectionState.OPENING;
            this.socket.open();
        }
    }

    final void onOpened() {
        synchronized (this) {
            // If shutdown happened while the open was in flight, the new socket is closed at once;
            // a CLOSED state set by disconnect simply ignores the open.
            if (this.state == ConnectionState.STOPPED) {
                this.socket.close();
                return;
            }
            if (this.state == ConnectionState.CLOSED) {
                return;
            }
            if (this.state != ConnectionState.OPENING) {
                Log2.logWarningLocal(TAG, STRINGS[1] + this.state);
            }

            this.reconnecting = false;
            this.state = ConnectionState.CONNECTED;
            Events.connectionOpened();
        }

        // The log call and onConnected run after the synchronized block, so listener code runs
        // without this object's lock held.
        Log2.forceDebugLocal(TAG, STRINGS[0]);
        this.listener.onConnected();
    }

    void handleTextMessage(String payload) {
        synchronized (this) {
            // Messages arriving in any state other than CONNECTED are dropped with a debug log.
            if (this.state != ConnectionState.CONNECTED) {
                Log2.logDebugLocal(TAG, STRINGS[12] + payload);
                return;
            }
        }

        try {
            JSONObject message = new JSONObject(payload);

            Events.logMessage("", message);
            this.listener.onMessage(message);
        } catch (JSONException e) {
            Log2.logErrorLocal(TAG, STRINGS[13], e);
        }
    }

    void handleBinaryMessage(byte[] data) {
        synchronized (this) {
            if (this.state != ConnectionState.CONNECTED) {
                Log2.logDebugLocal(TAG, STRINGS[4]);
                return;
            }
        }

        try {
            // Binary payloads are decompressed before parsing; an IOException from decompression
            // and a JSONException from parsing are logged separately, and the message is dropped.
            String payload = Compression.decompress(data);
            JSONObject message = new JSONObject(payload);

            Events.logMessage("", message);
            this.listener.onMessage(message);
        } catch (IOException e)  {
            Log2.logError(TAG, STRINGS[3]);
        } catch (JSONException e) {
            Log2.logErrorLocal(TAG, STRINGS[2], e);
        }
    }

    /**
     * Logs at most once per run of failed attempts: after reconnecting is set, calls made while
     * OPENING stay silent until onOpened clears the flag. Nothing is logged once CLOSED or
     * STOPPED.
     */
    private synchronized void logReconnect() {
        if (this.state != ConnectionState.CLOSED && this.state != ConnectionState.STOPPED) {
            if (!reconnecting || this.state != ConnectionState.OPENING) {
                reconnecting = true;
                String message;
                if (this.state == ConnectionState.OPENING) {
                    message = STRINGS[7];
                    if (SdkFlags.enabled) {
                        message = STRINGS[6];
                    }
                } else {
                    message = STRINGS[6];
                }

                Log2.forceWarningLocal(TAG, message + STRINGS[8]);
            }
        }
    }

    void onClosed(int code, String reason) {
        SocketListener notify = null;
        // notify is captured under the lock and called in finally, so onDisconnected fires even if
        // scheduling throws. Any state but STOPPED, including CLOSED set by disconnect, becomes
        // RECONNECT_PENDING with a reopen after 3000 ms. The old timer is cancelled first, so at
        // most one reopen is pending.
        try {
            synchronized (this) {
                notify = listener;
                if (this.state == ConnectionState.STOPPED) {
                    this.cancelConnect();
                } else {
                    this.logReconnect();
                    this.state = ConnectionState.RECONNECT_PENDING;
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                    }
                    reconnectTimer = timerProvider.newTimer();
                    reconnectTimer.schedule(new ReconnectTask(this), 3000L);
                }
            }
        } finally {
            if (notify != null)
                notify.onDisconnected();
        }
    }

    final void onReconnectTimeout() {
        synchronized (this) {
            // The fired timer is cancelled so its thread ends; if shutdown ran meanwhile,
            // openSocket sees STOPPED and returns.
            if (this.reconnectTimer != null) {
                this.reconnectTimer.cancel();
            }
            this.reconnectTimer = null;
            this.openSocket();
        }
    }

    private synchronized void onError(Exception e) {
        // Errors after CLOSED or STOPPED only warn. While OPENING, the first error sets
        // reconnecting and warns, and later errors are silent. An error in any other state is
        // logged as an error.
        if (this.state == ConnectionState.CLOSED || this.state == ConnectionState.STOPPED) {
            Log2.forceWarning(TAG, STRINGS[18], e);
            return;
        }

        if (this.state == ConnectionState.OPENING && this.reconnecting) {
            return;
        }

        if (this.state == ConnectionState.OPENING) {
            reconnecting = true;
            Log2.forceWarningLocal(TAG, STRINGS[20]);
            return;
        }
        Log2.forceErrorLocal(TAG, STRINGS[19], e);
    }

    void onFailure(Exception e) {
        // After logging, disconnect runs: from OPENING it schedules a reconnect through onClosed,
        // and from CONNECTED it closes the socket.
        onError(e);
        disconnect();
    }

    public boolean isConnected() {
        return this.state == ConnectionState.CONNECTED;
    }

    public void disconnect() {
        boolean flag = SdkFlags.enabled;
        synchronized (this) {
            if (this.state == ConnectionState.STOPPED) {
                return;
            }

            // While OPENING there is no open socket to close, so onClosed is called directly with
            // a sentinel code; because the state is now CLOSED rather than STOPPED, onClosed still
            // schedules a reconnect.
            if (state == ConnectionState.OPENING) {
                Events.connectionClosed();
                this.state = ConnectionState.CLOSED;
                onClosed(-1234567, STRINGS[15]);
                if (!flag) {
                    return;
                }
            }

            // From CONNECTED the socket is only closed here; this method starts no timer itself.
            if (this.state == ConnectionState.CONNECTED) {
                Events.connectionClosed();
                this.state = ConnectionState.CLOSED;
                this.socket.close();
                if (!flag) {
                    return;
                }
            }

            Log2.logDebugLocal(TAG, STRINGS[14]);
        }
    }

    public void shutdown() {
        // Runs from any state: it closes the socket and sets STOPPED, so a later onClosed cancels
        // the connector instead of scheduling a reconnect.
        synchronized (this) {
            Events.connectionClosed();
            this.socket.close();
            this.state = ConnectionState.STOPPED;
        }
    }

    public void connect() {
        synchronized (this) {
            // Starts only from STOPPED, so a connection can be started again after shutdown; from
            // any other state it just warns.
            if (this.state == ConnectionState.STOPPED) {
                this.state = ConnectionState.STARTING;
                this.startConnection();
                return;
            }

            Log2.logWarningLocal(TAG, STRINGS[9]);
        }
    }

    final void startConnection() {
        // socketCallbacks is added as a connector listener before connect is requested, so it is
        // in place for the connector's response.
        environment.getConnector().addListener(socketCallbacks);
        this.environment.getConnector().connect();
    }

    final void cancelConnect() {
        environment.getConnector().cancel();
    }

    public void send(JSONObject message) {
        synchronized(this) {
            // Messages sent while not CONNECTED are dropped with a warning rather than queued.
            if (this.state != ConnectionState.CONNECTED) {
                Log2.logWarningLocal(TAG, STRINGS[16] + message.toString());
                return;
            }
        }

        Events.logMessage("", message);
        try {
            // The whole JSON text is compressed and sent as a single byte array; an IOException
            // from compression drops the message.
            byte[] payload = Compression.compress(message.toString());
            this.socket.send(payload);
        } catch (IOException e) {
            Log2.logErrorLocal(TAG, STRINGS[17], e);
        }
    }

    String getUrl() {
        return url;
    }
}
