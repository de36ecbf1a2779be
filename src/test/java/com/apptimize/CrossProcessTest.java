/*
 * Checks the cross-process link of the synced stores. Before each test, a real ApptimizeService is
 * created by Robolectric and its binder is registered with the shadow application, so every
 * MessengerClient that binds reaches that same instance. registerOtherProcess plays another
 * process by giving the service a reply messenger on the main looper. That messenger's messages
 * arrive only after the test idles the main looper. Store is a minimal SyncedStore whose counters
 * show what a replay or check did to it.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stores' cross-process link, through the library's own service (bound here through the
 * shadow application) and, in one process, through the forwarding link.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The dispatcher and error reporter of this one context are shared by every client and channel
     * that the tests build.
     */
    private final SdkContext sdk = new SdkContext(app, new AppConfig(false));
    private ApptimizeService service;

    /** A store whose state is one number; "set" is the call the other processes replay. */
    static class Store implements SyncedStore {
        /**
         * value doubles as the checksum, so a replayed set changes what computeChecksum reports.
         */
        int value;
        /**
         * Counts trigger calls; the one-process test expects exactly one after a single call.
         */
        int triggers;
        /**
         * Stays at 0 when a passed-on change names no store, as the skip test asserts.
         */
        int refreshes;

        void set(Integer value) { this.value = value; }
        @Override public void refresh() { refreshes++; }
        @Override public long computeChecksum() { return value; }
        @Override public void trigger() { triggers++; }
    }

    @Before
    public void bindService() {
        service = Robolectric.setupService(ApptimizeService.class);
        // With this mapping, bindService on the application connects to the service created above
        // instead of starting a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApptimizeService.class), service.onBind(new Intent()));
    }

    /** Another process as the service sees it: a registered reply messenger recording what reaches it. */
    private BlockingQueue<Message> registerOtherProcess(int pid) {
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // Message code 2 registers a process with the service.
        Message register = Message.obtain(null, 2);
        register.getData().putInt("", pid); // the library's key for it is blank
        // A main-looper handler queues delivery, so nothing reaches the queue until the looper is
        // idled.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            @Override public void handleMessage(Message message) { received.add(Message.obtain(message)); }
        });
        // Handled directly rather than through the binder, so the registration is in place when
        // this method returns.
        service.handle(register);
        return received;
    }

    @Test
    public void theClientBindsTheServiceAndIsToldWhenItIsReady() throws Exception {
        MessengerClient client = new MessengerClient(sdk.getDispatcher(), app, sdk.getErrorReporter());
        CountDownLatch ready = new CountDownLatch(1);
        client.setReadyListener(ready::countDown);
        client.start();
        // Binding completes asynchronously, so the test polls until the ready listener has counted
        // the latch down.
        StartTest.await(() -> ready.getCount() == 0);
        assertTrue(client.serviceMessenger != null);
        client.close();
    }

    @Test
    public void aChangeMadeHereIsPassedOnToTheOtherProcessesUntilOneStops() throws Exception {
        BlockingQueue<Message> other = registerOtherProcess(4242);
        MessengerClient client = new MessengerClient(sdk.getDispatcher(), app, sdk.getErrorReporter());
        Object[] args = {"v", 3};
        client.sendCall("store", "set", 7L, args);
        client.sendSaved("store", "", 7L, args);
        // Runs the queued deliveries; the other process should get the call (code 1) and then the
        // saved notice (code 3), in that order.
        shadowOf(Looper.getMainLooper()).idle();
        Message call = other.poll();
        assertEquals(1, call.what);
        // The bundle's keys are blank, so only the last value put, the call's arguments, arrives.
        assertArrayEquals(args, (Object[]) call.getData().getSerializable(""));
        assertEquals(3, other.poll().what);

        // Code 5, with the process id in arg1, unregisters that process; the same call sent
        // afterwards must not reach it.
        Message stop = Message.obtain(null, 5);
        stop.arg1 = 4242;
        service.handle(stop);
        client.sendCall("store", "set", 7L, args);
        shadowOf(Looper.getMainLooper()).idle();
        // poll does not wait, so an empty queue after idling means nothing was delivered.
        assertNull(other.poll());
    }

    @Test
    public void aPassedOnChangeWhoseStoreCannotBeNamedIsSkipped() {
        MessengerClient client = new MessengerClient(sdk.getDispatcher(), app, sdk.getErrorReporter());
        Store store = new Store();
        // The channel is built only for its effect on the dispatcher; the object itself is not
        // kept.
        new RetryPolicy(store, new HashMap<>(), sdk.getDispatcher());
        Message change = Message.obtain(null, 1);
        change.getData().putSerializable("", new Object[] {1});
        // the bundle's keys are blank, so the store's name reads back null: no store is found to replay or check
        client.replayCall(change);
        client.scheduleCheck(change);
        assertEquals(0, store.value);
        assertEquals(0, store.refreshes);
    }

    @Test
    public void inOneProcessAChangeHasTheStoreCatchUpAndACallReplaysByName() throws Exception {
        Store store = new Store();
        Map<String, java.lang.reflect.Method> methods = new HashMap<>();
        // set takes an Integer, so the lookup must name Integer.class; the call's 5 is autoboxed
        // to match.
        methods.put("set", Store.class.getDeclaredMethod("set", Integer.class));
        RetryPolicy channel = new RetryPolicy(store, methods, sdk.getDispatcher());
        CountDownLatch started = new CountDownLatch(1);
        ProcessLink link = sdk.getDispatcher().link;
        link.setReadyListener(started::countDown);
        link.start();
        // No waiting happens, so inside one process the link must report ready during start
        // itself.
        assertEquals(0, started.getCount());

        // A call made here should trigger the local store once.
        channel.call("set", 0L, 5);
        assertEquals(1, store.triggers);
        assertEquals(5, channel.replay("set", new Object[] {5}));
        assertEquals(5, store.value);
    }
}
