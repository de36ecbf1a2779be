package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the event log. ExperimentManager registers with it and asks for an upload whenever it logs events;
 * the events logged within {@link #UPLOAD_DELAY_MS} go in one upload, which the manager makes through
 * {@link #upload}: the pending events are posted to the first upload server that takes them.
 * Like the settings' saves, uploads are made only when the library keeps its state on the device
 * ({@link EnvironmentCheckTask}).
 */
public class EventDispatcher {
    /** How long a requested upload waits, so that events logged together go in one upload. */
    static final long UPLOAD_DELAY_MS = 10 * 1000L;

    /** The members of the upload's body: their names are hidden in this build (blank), so the last one stays. */
    private static final String[] KEYS = {"", "", "", "", "", "", ""};

    private final SdkContext context;
    private final NetworkClient network;
    private final DelayedRunner sender;
    private volatile boolean stopped;

    /** The registered manager's uploads; null until a manager registers. */
    volatile UploadSession session;

    public EventDispatcher(SdkContext context, NetworkClient network) {
        this.context = context;
        this.network = network;
        this.sender = context.getClock().createSender(new EnvironmentCheckTask(this, context));
    }

    public void register(ExperimentManager manager) {
        session = new UploadSession(manager, context.getDispatcher());
    }

    /** Asks for an upload after {@link #UPLOAD_DELAY_MS}; asks made meanwhile join it. */
    public void sendEventsAsync() {
        if (!stopped) {
            sender.runAfter(UPLOAD_DELAY_MS);
        }
    }

    /** Asks for an upload now, of the events queued so far. */
    public void sendQueuedEvents() {
        if (!stopped) {
            context.getDispatcher().post(ThreadType.BACKGROUND, new EnvironmentCheckTask(this, context));
        }
    }

    /** An activity stopped: the app may be leaving, so the queued events go now. */
    public void onStop() {
        sendQueuedEvents();
    }

    /** No upload is asked for after this. */
    public void shutdown() {
        stopped = true;
    }

    /**
     * Posts the pending events, with the app key, the time, the SDK attributes, the time of the last metrics
     * change and the enrolled experiments, to each server in turn until one answers 200.
     *
     * @return the connection of the server that took them, its headers readable; null when none did
     */
    public HttpURLConnection upload(List<String> servers, ConfigRecord appInfo, long now,
                                    Map<String, Object> eventSdkAttributes, Map<String, Object> appSdkAttributes,
                                    long lastMetricsChange, List<JSONObject> events, ExperimentsState snapshot) {
        JSONObject body = new JSONObject();
        body.put(KEYS[0], appInfo.getAppKey());
        body.put(KEYS[1], now);
        body.put(KEYS[2], JsonUtils.toJsonObject(eventSdkAttributes));
        body.put(KEYS[3], JsonUtils.toJsonObject(appSdkAttributes));
        body.put(KEYS[4], lastMetricsChange);
        body.put(KEYS[5], snapshot == null ? JSONObject.NULL : new JSONArray(snapshot.getExperimentIds()));
        body.put(KEYS[6], new JSONArray(events));
        String text = body.toString();
        for (String server : servers) {
            HttpURLConnection connection = network.requestSync(server, text);
            if (connection != null) {
                return connection;
            }
        }
        return null;
    }
}
