package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live editor link against the stand-in editor (stubs/, on 127.0.0.1), the routing
 * and reports as the blank action names make them, the editor callbacks, and the setup checks.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditorStandIn editor;
    private String savedUrl;

    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends Activity {
    }

    static class Recorder implements SocketListener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onMessage(JSONObject message) { events.add(message); }
        @Override public void onDisconnected() { events.add("disconnected"); }

        Object next(long seconds) throws InterruptedException {
            return events.poll(seconds, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startEditor() throws Exception {
        editor = EditorStandIn.start(5000);
        savedUrl = DebugFlags.editorUrl;
        DebugFlags.editorUrl = editor.url();
    }

    @After
    public void stop() throws Exception {
        Apptimize.shutdown();
        DebugFlags.editorUrl = savedUrl;
        editor.shutdown();
    }

    /** Starts the library with its editor link pointed at the stand-in and waits for the link to open. */
    private EditorClient startWithEditor() throws Exception {
        StartTest.start();
        EditorClient sender = Apptimize.editor;
        sender.setOptedOut(false); // the test app need not be debuggable
        StartTest.await(() -> editor.connections() == 1);
        assertEquals(1, editor.next(5000).length()); // the greeting: its keys are blank, so one entry is left
        return sender;
    }

    @Test
    public void theLinkSendsZippedReadsTextAndBinaryAndReopensThreeSecondsAfterAClose() throws Exception {
        WebSocketConnection link = new WebSocketConnection(editor.url(), new TransportFactory(),
                new SdkContext(app, new AppConfig(false)));
        Recorder listener = new Recorder();
        link.setListener(listener, true);
        assertEquals("connected", listener.next(5));
        link.send(new JSONObject().put("a", 1));
        assertEquals(1, editor.next(5000).getInt("a"));
        editor.pushText("{\"b\":2}");
        assertEquals(2, ((JSONObject) listener.next(5)).getInt("b"));
        editor.pushBinary(Compression.compress("{\"c\":3}"));
        assertEquals(3, ((JSONObject) listener.next(5)).getInt("c"));
        editor.pushText("not json");
        editor.pushBinary(new byte[] {1, 2, 3}); // neither reaches the listener, and the link stays up

        long closed = System.currentTimeMillis();
        editor.closeLink();
        assertEquals("disconnected", listener.next(5));
        assertEquals("connected", listener.next(10));
        assertTrue(System.currentTimeMillis() - closed >= 2900);
        StartTest.await(() -> editor.connections() == 2); // the stand-in may count the link after the client has seen it open

        link.shutdown();
        assertEquals("disconnected", listener.next(5));
        assertNull(listener.next(4)); // stopped: no reconnect
        assertEquals(2, editor.connections());
    }

    @Test
    public void everyMessageTakesTheFirstBranchAndANonBlankActionDisconnects() throws Exception {
        startWithEditor();
        WysiwygSession session = Apptimize.experimentHost.wysiwygSession;
        JSONObject preview = new JSONObject().put("p", 1);
        session.update(preview);
        assertNull(session.getPreview()); // no editor session yet

        // The action key is blank, so any message's action is "", the first branch's (blank) name:
        // the configuration is synced and the testable variables shown, which starts the session.
        editor.pushText("{\"anything\":1}");
        StartTest.await(() -> session.getPreview() == preview);
        assertEquals(0, editor.closes());

        // A non-blank action matches no (blank) name: the link is dropped and reopens 3 s later.
        editor.pushText("{\"\":\"x\"}");
        StartTest.await(() -> editor.closes() == 1);
        StartTest.await(() -> editor.connections() == 2);
    }

    @Test
    public void reportsReachTheEditorWhileTheUserIdWaitsForReady() throws Exception {
        EditorClient sender = startWithEditor();
        while (editor.next(300) != null) {
            // nothing else is expected; drop what a configuration change may have sent
        }
        sender.sendUserIdentifier("user-1"); // queued until "ready", which blank names never match
        sender.sendElapsedTime(42);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("k", 5);
        sender.sendTrackedEvent("event", EventType.METRIC, metadata);
        // {"": message}, and the message's keys are blank too: it keeps its last value, the metadata
        assertEquals(5, editor.next(5000).getJSONObject("").getJSONObject("").getInt("k"));
        sender.sendExperiments(Collections.<Payload>emptyList(), null);
        assertTrue(editor.next(5000).getJSONObject("").get("") instanceof JSONArray);
        Apptimize.setUserAttribute("plan", "gold"); // each sends the names of the attributes the app set
        assertEquals("[\"plan\"]", editor.next(5000).get("").toString());
        Apptimize.setAttributes(AttributeType.USER, Collections.<String, Object>singletonMap("age", 31));
        JSONArray names = editor.next(5000).getJSONArray("");
        assertEquals(2, names.length());
        assertTrue(names.toString().contains("\"age\""));
        sender.sendVariables();
        assertTrue(editor.next(5000).get("") instanceof JSONArray);
        assertNull(editor.next(500)); // the user id and elapsed time are still queued
    }

    @Test
    public void optingOutAndTheBackgroundCloseTheLinkAndAfterShutdownNothingReopensIt() throws Exception {
        EditorClient sender = startWithEditor();
        sender.setOptedOut(true);
        StartTest.await(() -> editor.closes() == 1);
        sender.setOptedOut(false);
        StartTest.await(() -> editor.connections() == 2);
        sender.setInBackground(true); // the app left the foreground
        StartTest.await(() -> editor.closes() == 2);
        sender.shutdown();
        sender.setInBackground(false); // back in the foreground, but shut down
        Thread.sleep(3500);
        assertEquals(2, editor.connections());
    }

    @Test
    public void theEditorsPreviewIsShownAndHiddenThroughTheCallbacks() throws Exception {
        StartTest.start();
        WysiwygCallbacks handler = Apptimize.editor.handler;
        WysiwygSession session = Apptimize.experimentHost.wysiwygSession;
        JSONObject preview = new JSONObject().put("p", 1);
        handler.showTestableVariables();
        handler.updateActions(preview);
        assertSame(preview, session.getPreview());
        handler.updateTestableVariableNames(preview); // hides the preview, from the main thread
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(session.getPreview());
        handler.updateActions(preview);
        handler.removeActions(preview);
        assertNull(session.getPreview());
    }

    @Test
    public void setupChecksRunOnThroughTheirBlankNames() {
        SdkContext sdk = new SdkContext(app, new AppConfig(false));
        // Neither the reflective read nor the command (both named blank) gives the property: the fallback's "".
        assertEquals("", SetupChecks.readDeviceProperty(sdk));
        assertTrue(SetupChecks.isEmulator(sdk));
        assertFalse(SetupChecks.isRestrictedDevice(sdk));
        // The activity manager is asked for by a blank name: no process name, so not the main process.
        assertEquals("", SetupChecks.getCurrentProcessName(app));
        assertFalse(SetupChecks.isMainProcess(app));
        // The test app declares no activities, so none runs in a process of its own.
        assertFalse(SetupChecks.hasSeparateProcessActivity(app));
        assertTrue(SetupChecks.isExplicitlyEnabled(Robolectric.buildActivity(MarkedActivity.class).get()));
        assertFalse(SetupChecks.isExplicitlyEnabled(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void thePairingKeyIsNotReadByABlankNameAndAKeyNeedsTwelveMatchingCharacters() {
        SdkContext sdk = new SdkContext(app, new AppConfig(false));
        PreferenceStore.initialize(sdk);
        NetworkClient network = new NetworkClient(new AppConfig(false), new Random(1), new AppInfo("1.0"),
                "api-key", sdk, new ConnectivityMonitor(app));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("k", "0123456789abcdef"));
        ClipboardText key = SetupChecks.createSettings(app);
        assertEquals("", ClipboardText.getText(key));
        assertFalse(SetupChecks.validateSavedKey(app, "app-0123456789ab", key, network, sdk));
        ClipboardText.setText(key, "0123456789abcdef");
        // Long enough and matching, but the check asks a blank address and fails without the network.
        assertFalse(SetupChecks.validateSavedKey(app, "app-0123456789ab", key, network, sdk));
    }
}
