/*
 * Sends store calls, saved values, lifecycle messages and a registration to ApptimizeService over
 * an Android Messenger, tagging most of them with this process's pid. Outgoing messages from a
 * non-service process go through a serial executor backed by one thread. In the service process,
 * calls and saved values go straight to the dispatcher instead. Sending binds on demand and then
 * blocks on a latch that sendRegistration releases after a successful send. Incoming data is
 * handled by scheduleCheck and replayCall, which compare a sender's epoch with the local store's
 * checksum or replay result.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class MessengerClient extends ProcessLink {
	final EventRecorder errorReporter;
	ReadyListener listener = null;
	Messenger serviceMessenger = null;
	/**
	 * Guarded by the instance lock so bind issues bindService only once until reset clears the
	 * flag.
	 */
	private boolean bound = false;
	boolean closed = false;
	private final int pid;
	private LooperProvider looper;
	private Messenger replyMessenger;
	/**
	 * Released by sendRegistration after a successful send, and awaited by bindAndWait; reset
	 * swaps in a fresh latch so later senders wait for a new registration.
	 */
	private CountDownLatch connected = new CountDownLatch(1);

	/**
	 * A single worker thread keeps outgoing messages in the order they were submitted.
	 */
	private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
	final Dispatcher dispatcher;
	final Context context;
	/**
	 * Holds the delayed check that scheduleCheck scheduled for each store name, so a newer result
	 * can cancel the older check.
	 */
	private Map<String, Future> pendingChecks = new HashMap<String, Future>();
	private ServiceConnection connection;

	/**
	 * Clearing the messenger and replacing the latch makes the next sendWithRetry rebind and wait
	 * again.
	 */
	public void reset() {
		this.serviceMessenger = null;
		this.connected = new CountDownLatch(1);
		synchronized (this) {
			this.bound = false;
		}
	}

	public MessengerClient(Dispatcher dispatcher, Context context, EventRecorder errorReporter) {
		this.connection = new ServiceBinding(this);
		this.dispatcher = dispatcher;
		this.context = context;
		this.errorReporter = errorReporter;
		pid = Process.myPid();
		looper = LooperProvider.getInstance();
		replyMessenger = new Messenger(new ReplyHandler(this, looper.getLooper()));
	}

	@Override
	public int getPid() {
		return pid;
	}

	@Override
	public void bind() {
		synchronized (this) {
            if (this.bound) {
                return;
            }

            this.bound = true;
        }

		Intent intent = new Intent(this.context, ApptimizeService.class);

        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Waits with no timeout until the current latch is released.
	 */
	private void bindAndWait() throws InterruptedException {
		this.bind();
		this.connected.await();
	}

	final void sendRegistration()
	{
		boolean retry = true;
		Bundle data = new Bundle();
		data.putInt(decode(""), pid);
		Message message = Message.obtain();
		message.what = 2;
		message.replyTo = replyMessenger;
		message.setData(data);
		// Makes at most three sends and repeats only after a retryable failure, sleeping 30 ms
		// first; a successful send releases waiting senders.
		for (int retries = 0; retry && retries < 3; ++retries)
		{
			retry = false;
			try {
				serviceMessenger.send(message);
				connected.countDown();
			} catch (RemoteException e) {
				// Retry shortly for the retryable failure kind, log anything else.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
						&& ErrorClasses.retryableExceptionClass.isAssignableFrom(e.getClass())) {
					retry = true;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e1) {
					}
				} else {
					Log2.forceError(TAG, decode(""), e);
				}
			}
		}
	}

	final void onReady() {
		if (listener != null) {
			listener.onReady();
		}
	}

	/**
	 * Makes at most three attempts. A DeadObjectException resets the link so the next attempt
	 * rebinds. A retryable RemoteException sleeps 30 ms and tries again. Any other failure or an
	 * interrupt is logged and ends the loop, and the message is then not sent.
	 */
	void sendWithRetry(Message message) {
		int retries;
		boolean retry;
		retry = true;
		for (retries = 0; retry && retries < 3; ++retries) {
			retry = false;

			try {
				bindAndWait();
				serviceMessenger.send(message);
			} catch (DeadObjectException e) {
				this.reset();
				retry = true;
			} catch (RemoteException e) {
				// Retry shortly for the retryable failure kind, log anything else.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
						&& ErrorClasses.retryableExceptionClass.isAssignableFrom(e.getClass())) {
					retry = true;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e1) {
					}
				} else {
					Log2.forceError(TAG, decode(""), e);
				}
			} catch (InterruptedException e) {
				Log2.forceError(TAG, decode(""), e);
			}
		}
	}

	@Override
	public void sendCall(String storeName, String method, long epoch, Object[] args) {
		Checks.checkArgs(args);
		Bundle bundle = new Bundle();
		bundle.putString(decode(""), storeName);
		bundle.putString(decode(""), method);
		bundle.putLong(decode(""), epoch);
		bundle.putInt(decode(""), pid);
		bundle.putSerializable(decode(""), args);
		Message message = Message.obtain();
		message.what = 1;
		message.setData(bundle);
		// In the service process the message skips the Messenger and goes directly to the
		// dispatcher.
		if (dispatcher.isServiceProcess()) {
			dispatcher.relayCall(message);
		} else {
			executor.execute(new MessageDispatchTask(this, message));
		}
	}

	@Override
	public void sendSaved(String storeName, String method, long epoch, Object[] args) {
		Checks.checkArgs(args);
		Bundle bundle = new Bundle();
		bundle.putString(decode(""), storeName);
		bundle.putString(decode(""), method);
		bundle.putLong(decode(""), epoch);
		bundle.putInt(decode(""), pid);
		bundle.putSerializable(decode(""), args);
		Message message = Message.obtain();
		// The same payload as sendCall, but with code 3 instead of 1, and relayed through
		// relaySaved.
		message.what = 3;
		message.setData(bundle);
		if (dispatcher.isServiceProcess()) {
			dispatcher.relaySaved(message);
		} else {
			executor.execute(new MessageRunnable(this, message));
		}
	}

	@Override
	public void setReadyListener(ReadyListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		Message message = Message.obtain();
		message.what = 4;
		message.arg1 = Process.myPid();
		// Only start carries replyTo, giving the service a messenger to answer on.
		message.replyTo = replyMessenger;
		executor.execute(new HandlerMessageTask(this, message));
	}

	@Override
	public void stop() {
		Message message = Message.obtain();
		message.what = 5;
		message.arg1 = Process.myPid();
		executor.execute(new MessageRunnable(this, message));
	}

	@Override
	public void close() {
		// The closed flag makes repeated close calls queue code 6 only once.
		if (!this.closed) {
			this.closed = true;

			Message message = Message.obtain();
			message.what = 6;
			executor.execute(new MessageRunnable(this, message));
		}
	}

	/**
	 * Refreshes the named store and compares its checksum with the sender's epoch. For example,
	 * epoch 7 against checksum 9 cancels any pending check and schedules a ScheduledCheckTask in
	 * 2000 ms. A later matching epoch cancels the pending check and removes it. If the store or
	 * its handler is missing, the method returns early.
	 */
	final void scheduleCheck(Message msg) {
		Bundle data = msg.getData();
		final String storeName = data.getString(decode(""));
		final long epoch = data.getLong(decode(""));
		final RetryPolicy channel = dispatcher.getStore(storeName);
		final SyncedStore store = channel == null ? null : channel.getHandler();
		if (store == null) {
			return;
		}
		// Runs the refresh and the checksum under the store's own lock, so they see one consistent
		// state.
		synchronized(store) {
			store.refresh();
			final long serverEpoch = store.computeChecksum();
			if (epoch != serverEpoch) {
				final Future future = pendingChecks.get(storeName);
				if (future != null) {
					future.cancel(false);
				}
				pendingChecks.put(storeName,
						Schedulers.scheduler.schedule(
								new ScheduledCheckTask(this, storeName, epoch, serverEpoch),
								2000,
								TimeUnit.MILLISECONDS));
			} else {
				final Future future = pendingChecks.get(storeName);
				if (future != null) {
					future.cancel(false);
					pendingChecks.remove(storeName);
				}
			}
		}
	}

	/**
	 * Replays the method with its serialized arguments on the store and compares the returned
	 * epoch with the sender's. A mismatch is logged and reported as VALUE_CONFLICT, except for one
	 * excluded key. An unknown store is ignored.
	 */
	final void replayCall(Message message) {
		final Bundle bundle = message.getData();
		final String storeName = bundle.getString(decode(""));
		final String key = bundle.getString(decode(""));
		final long epoch = bundle.getLong(decode(""));
		final Object value = bundle.getSerializable(decode(""));
		final RetryPolicy channel = dispatcher.getStore(storeName);
		if (channel == null) {
			return;
		}
		// Expects the serialized value to be an Object[]; any other type throws
		// ClassCastException.
		final Object[] args = (Object[]) value;
		final long serverEpoch = channel.replay(key, args);
		if ((epoch != serverEpoch) && (!key.equals(decode("")))) {
			Log2.logWarning(TAG, String.format(
					decode(""), key, storeName,
                    Arrays.toString(args), epoch, serverEpoch));
			errorReporter.report(ErrorType.VALUE_CONFLICT,
					new ValueConflictReport(this, storeName, key, args, epoch, serverEpoch));
		}
	}

	final static String TAG = MessengerClient.class.getSimpleName();

	/**
	 * XORs each char with KEY, cycling every five positions (index 7 uses KEY[2]), then interns
	 * the result; applying it twice gives back the input.
	 */
	private static String decode(String data) {
		char[] buffered = data.toCharArray();
		for (int i = 0; i < buffered.length; i++) {
			buffered[i] ^= KEY[i % 5];
		}
		return new String(buffered).intern();
	}

	private static final char[] KEY = new char[] { 0x04, 0x35, 0x75, 0x52, 0x63 };
}
