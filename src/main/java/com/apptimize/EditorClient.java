/*
 * Client side of the visual editor's websocket link. The transport connects only while the client
 * is not shut down, not opted out and not in the background; sync, setInBackground, setOptedOut
 * and shutdown change these states. handleMessage reads an action from each incoming message and
 * routes it to the experiment manager, the config manager, the WysiwygCallbacks handler or the
 * transport. The editor-ready action marks the editor ready and flushes what sendOrQueue held
 * back. The send methods build JSON from the experiment manager's state and the variable registry.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIs for sending messages over the socket.
 * Clients of this class should create a {@link WebSocketConnection} and then use
 * it to instantiate this class.
 */
public class EditorClient {

    final String apiKey;

    final String environment;
    SdkContext sessionInfo;
    final String deviceId;
    final WebSocketConnection transport;
    private final ExperimentManager config;
    private final ConfigManager configManager;
    /**
     * Created with capacity 10; it holds the messages sendOrQueue receives before the editor
     * reports ready, until flushPending drains them.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<>(10);
    WysiwygCallbacks handler;
    /**
     * Read and written under this object's lock; in this class only the editor-ready action sets
     * it, and only to true.
     */
    private boolean editorReady = false;
    /**
     * Starts true, so neither sync nor connectIfAllowed connects until setInBackground(false) has
     * been called.
     */
    private boolean inBackground = true;
    private boolean optedOut;
    private boolean shutdown = false;

    /**
     * When set, an action handled in handleMessage goes on to the later checks instead of
     * returning, and the loops in flushPending, sendExperiments, sendVariableNames and
     * sendVariables stop after one item.
     */
    static public boolean debugFlag;
    static final String logTag;
    /**
     * Looked up by index throughout; each position holds one fixed key, action name or log text.
     */
    private static final String[] strings;

    // The message strings are stored XOR-encoded and decoded once when the class is loaded.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        logTag = EditorClient.class.getSimpleName();
    }

    private static String decode(String value) {
        char[] charArray = value.toCharArray();
        for (int index = 0; index < charArray.length; index++) {
            int key;
            // Each character is XORed with one of five keys picked by its position modulo 5.
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 108;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
        }
        return new String(charArray).intern();
    }

    /**
     * Adds an observer on the experiment manager at once, so configuration changes reach this
     * client from construction on; no connection is attempted until sync or a state change.
     */
    public EditorClient(String apiKey, String environment, String deviceId, WebSocketConnection transport, ExperimentManager config, ConfigManager configManager, SdkContext currentSession, boolean optedOut) {
        boolean debugFlag = EditorClient.debugFlag;
        this.apiKey = apiKey;
        this.environment = environment;
        this.deviceId = deviceId;
        this.transport = transport;
        this.config = config;
        this.configManager = configManager;
        this.sessionInfo = currentSession;
        this.optedOut = optedOut;
        config.addObserver(new EditorConfigObserver(this));
        if (Log2.sequence != 0)
            EditorClient.debugFlag = !debugFlag;
    }

    /**
     * Gives the transport a fresh listener, together with whether it may connect, using the same
     * three conditions that connectIfAllowed tests.
     */
    public synchronized void sync () {
        boolean shouldConnect = !shutdown && !optedOut && !inBackground;
        transport.setListener(new ConnectionListener(this), shouldConnect);
    }

    synchronized void setEditorReady(boolean editorReady) {
        this.editorReady = editorReady;
    }

    private synchronized boolean isEditorReady() {
        return this.editorReady;
    }

    public void register(InitHook initHook) {
        initHook.register(new ForegroundListener(this));
    }

    public void setHandler(WysiwygCallbacks handler) {
        this.handler = handler;
    }

    /**
     * Going to the background closes the transport; coming back to the front tries to connect,
     * which connectIfAllowed still refuses after shutdown or opt-out.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            closeConnection();
            if (!EditorClient.debugFlag)
                return;
        }
        connectIfAllowed();
    }

    /**
     * Setting the current value again does nothing, so the transport is closed or reopened only on
     * a real change.
     */
    public synchronized void setOptedOut(boolean optedOut) {
        if (this.optedOut == optedOut)
            return;
        this.optedOut = optedOut;
        if (optedOut) {
            closeConnection();
            if (!EditorClient.debugFlag)
                return;
        }
        connectIfAllowed();
    }

    /**
     * No method in this class clears the shutdown state, so after this call neither sync nor
     * connectIfAllowed connects again.
     */
    public synchronized void shutdown () {
        shutdown = true;
        closeConnection();
    }

    private void closeConnection() {
        transport.shutdown();
    }

    /**
     * Synchronized, so the three states can't change between the checks and the connect.
     */
    private synchronized void connectIfAllowed (){
        if (shutdown)
            return;
        if (optedOut)
            return;
        if (inBackground)
            return;
        transport.connect();
    }

    /**
     * Compares the message's action with the table's action entries one by one. A matched action
     * normally returns after its work; a message that matches none falls to the end, where it is
     * logged and the transport is disconnected.
     */
    public void handleMessage (JSONObject json, SdkContext context){
        // Read once, so a change to the static flag during the call does not alter this message's
        // path.
        boolean debugFlag = EditorClient.debugFlag;
        String action = json.optString(strings[45]);

        if (action == null) {
            Log2.logWarning(logTag, strings[35]);
            transport.disconnect();
            if (!debugFlag)
                return;
        }

        // This action asks for a sync and, when a handler is set, has it show the testable
        // variables; with no handler it returns right after the sync.
        if (action.equals(strings[55])) {
            config.scheduleSync();
            if (handler == null)
                return;
            handler.showTestableVariables();
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[47])) {
            logInfo(json);
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[46])) {
            notSupported(json);
            if (!debugFlag)
                return;
        }

        // The same sync request as the branch above, without touching the handler.
        if (action.equals(strings[52])) {
            requestConfig();
            if (!debugFlag)
                return;
        }

        // This action is accepted with no work and without the disconnect at the end.
        if (action.equals(strings[65]))
            return;

        if (action.equals(strings[53])) {
            configManager.refresh();
            if (!debugFlag)
                return;
        }

        // Each handler-bound action from here on logs an error locally and returns when no handler
        // has been set.
        if (action.equals(strings[60])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[59]);
                if (!debugFlag)
                    return;
            }
            handler.updateTestableVariables(json);
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[61])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[50]);
                if (!debugFlag)
                    return;
            }
            handler.updateTestableVariableNames(json);
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[41])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[66]);
                if (!debugFlag)
                    return;
            }
            handler.removeActions(json);
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[62])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[48]);
                if (!debugFlag)
                    return;
            }
            handler.updateActions(json);
            if (!debugFlag)
                return;
        }

        // Adding actions also has the handler show the testable variables again.
        if (action.equals(strings[57])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[63]);
                if (!debugFlag)
                    return;
            }
            handler.addActions(json);
            handler.showTestableVariables();
            if (!debugFlag)
                return;
        }

        // Marking the editor ready before flushing means messages passed to sendOrQueue from now
        // on go straight out rather than joining the queue being drained; the host refresh shows
        // the current changes again on the activity in front.
        if (action.equals(strings[43])) {
            setEditorReady(true);
            CurrentHost.refresh();
            flushPending();
            if (!debugFlag)
                return;
        }

        if (action.equals(strings[37])) {
            if (handler == null) {
                Log2.forceErrorLocal(logTag, strings[40]);
                if (!debugFlag)
                    return;
            }
            handler.handleEditorMessage(json);
            if (!debugFlag)
                return;
        }

        // Parses a configuration from a nested object with the caller's context, submits it to the
        // experiment manager, then sends its payloads back with a targeting context built from the
        // manager's attributes, flags, history and plugin sets and the default session state. An
        // ApiException ends the handling.
        if (action.equals(strings[56])) {
            try {
                ExperimentState experimentState = ExperimentState.fromJson(json.getJSONObject(strings[64]), context);
                this.config.submit(experimentState);
                sendExperiments(experimentState.getPayloads(), new TargetingContext(this.config.getAttributeProvider(), this.config.getSdkAttributes(), this.config.getAttributes(), this.config.getFeatureFlags(), this.config.getHistory(), this.config.getPluginSets(), SessionState.DEFAULT, -1));
                return;
            } catch (ApiException ace) {
                Log2.logWarningLocal(logTag, strings[36], ace);
                return;
            } catch (JSONException ex) {
                Log2.logWarningLocal(logTag, strings[44], ex);
                if (!debugFlag)
                    return;
            }
        }

        if (action.equals(strings[58])) {
            sendVariableNames();
            if (!debugFlag)
                return;
        }

        // A message with code 8 shuts the client down for good and logs a warning that includes
        // the transport's URL unless that URL equals one table entry; any other code is logged and
        // the transport is only disconnected, so later connects stay possible.
        if (action.equals(strings[49])) {
            if (json.optInt(strings[67]) == 8) {
                shutdown();

                String url = "";
                if (!strings[54].equals(transport.getUrl())) {
                    url = strings[39] + transport.getUrl();
                }
                Log2.logWarningLocal(logTag, strings[38] + url + strings[51]);
                if (!debugFlag)
                    return;
            }
            Log2.logDebug(logTag, strings[42] + json);
            transport.disconnect();
            if (!debugFlag)
                return;
        }

        // Any action not handled above ends here: it is logged at debug level and the connection
        // is dropped.
        Log2.logDebug(logTag, strings[68] + json);
        transport.disconnect();
    }

    /**
     * Reports the transport's connection, not whether the editor has said it is ready; a connected
     * editor may not have sent its ready action yet.
     */
    public boolean isReady() {
        return this.transport.isConnected();
    }

    /**
     * Wraps the message in an envelope that holds a fixed type value under one key and the message
     * under another; a JSON failure is logged and nothing is sent.
     */
    public void send(JSONObject message) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(strings[14], strings[11]);
            wrapper.put(strings[13], message);
            this.transport.send(wrapper);
        } catch (JSONException error) {
            Log2.logError(logTag, strings[12], error);
        }
    }

    /**
     * Synchronized with setEditorReady, so a message is either sent after the ready action or
     * queued before the flush.
     */
    public synchronized void sendOrQueue(JSONObject message) {
        if (this.isEditorReady()) {
            this.send(message);
            if (!EditorClient.debugFlag)
                return;
        }
        this.pendingQueue.add(message);
    }

    /**
     * Sends each drained message through send, which wraps it in the envelope.
     */
    private void flushPending() {
        boolean debugFlag = EditorClient.debugFlag;
        for (JSONObject message : pendingQueue.drain()) {
            this.send(message);
            if (debugFlag) {
                break;
            }
        }
    }

    /**
     * Logs the message's text field locally at info level after a fixed prefix; a missing field is
     * logged as an error instead of thrown.
     */
    public void logInfo(JSONObject json) {
        try {
            String message = json.getString(strings[1]);
            String prefix = strings[2];
            Log2.forceInfoLocal(logTag, prefix + message);
        } catch (JSONException error) {
            Log2.logError(logTag, strings[0], error);
        }
    }

    /**
     * Always throws, so the action routed here ends handleMessage with an
     * UnsupportedOperationException.
     */
    private void notSupported (JSONObject json){
        throw new UnsupportedOperationException(strings[19]);
    }

    private void requestConfig() {
        config.scheduleSync();
    }

    /**
     * @param name      The event name.
     * @param eventType The kind of event.
     * @param metadata  A map of values to be associated with the event.
     */
    public void sendTrackedEvent(String name, EventType eventType, Map<String, Object> metadata) {
        // Unlike user ids and elapsed times, tracked events skip the pending queue and go to the
        // transport whether or not the editor is ready.
        try {

            JSONObject json = new JSONObject();
            json.put(strings[23], strings[20]);
            json.put(strings[24], name);
            json.put(strings[22], eventType.getKey());
            json.put(strings[25], new JSONObject(metadata));
            send(json);

        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[21]);
        }
    }

    /**
     * Sends the user identifier, or queues it to be sent later.
     *
     * @param userId
     */
    public void sendUserIdentifier(String userId) {
        // Goes through sendOrQueue, so an id set before the editor is ready is held until the
        // ready action flushes it.
        try {
            JSONObject json = new JSONObject();
            json.put(strings[34], strings[33]);
            json.put(strings[32], userId);
            sendOrQueue(json);
        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[31]);
        }
    }

    public void sendElapsedTime(long elapsedTime) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[28], strings[27]);
            json.put(strings[26], elapsedTime);
            sendOrQueue(json);
            // The event is recorded whether the message went out at once or was queued.
            Events.record(strings[29]);
        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[30]);
        }
    }

    /**
     * Adds one entry per payload that has an id, each built by PayloadJsonObject with the given
     * targeting context; payloads without an id are left out. Sent through send, so it skips the
     * pending queue.
     */
    public void sendExperiments(List<Payload> payload, TargetingContext jsonOptions) {
        boolean debugFlag = EditorClient.debugFlag;

        try {
            JSONObject json = new JSONObject();
            json.put(strings[15], strings[17]);
            JSONArray arr = new JSONArray();
            for (Payload payloadItem : payload) {
                Long id = payloadItem.getId();
                if (id == null && !debugFlag) {
                    continue;
                }
                arr.put(new PayloadJsonObject(this, id, payloadItem, jsonOptions));
                if (debugFlag) {
                    break;
                }
            }
            json.put(strings[16], arr);
            this.send(json);
        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[18]);
        }

    }

    /**
     * Sends the names of all known variables.
     */
    public void sendVariableNames() {
        // Lists the attribute names for the current variable scope and writes the object to the
        // transport directly, without send's envelope.
        boolean debugFlag = EditorClient.debugFlag;
        try {
            JSONObject variablesObj = new JSONObject();
            variablesObj.put(strings[9], strings[10]);
            JSONArray arr = new JSONArray();
            for (String name : config.getAttributesFor(VariableScope.current()).keySet()) {
                arr.put(name);
                if (debugFlag) {
                    break;
                }
            }
            variablesObj.put(strings[8], arr);
            this.transport.send(variablesObj);
        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[7]);
        }
    }

    public void sendVariables(){

        boolean debugFlag = EditorClient.debugFlag;

        // Walks every list in the variable registry and adds each variable with the type and value
        // VariableUtils reads from it; also written without the envelope.
        try{
            JSONObject variablesObj = new JSONObject();
            variablesObj.put(strings[4], strings[6]);
            JSONArray arr = new JSONArray();

            Iterator iter = VariableRegistry.getAll().values().iterator();

            while (iter.hasNext())
            {
                final List<ApptimizeVar> vars = (List<ApptimizeVar>) iter.next();
                for (final ApptimizeVar var : vars) {
                    final String type = VariableUtils.getType(var);
                    final Object value = VariableUtils.getValue(var);
                    arr.put(new VariableJsonObject(this, var, type, value));
                    if(debugFlag) {
                        break;
                    }
                }
                if(debugFlag) {
                    break;
                }
            }
            variablesObj.put(strings[3], arr);
            this.transport.send(variablesObj);

        } catch (JSONException error) {
            Log2.logWarning(logTag, strings[5]);
        }
    }
}
