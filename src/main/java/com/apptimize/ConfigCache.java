/*
 * Decides, per device and process, whether forced diagnostic logging is on, using stored device-id
 * sets from PreferenceStore, responses loaded through ResponseStore and a one-shot file in the app
 * cache directory. The constructor fixes the starting state: it resolves the process name, which
 * selects every file name, then loads both responses. It consumes the cache file and records the
 * device id whenever a cache source is found. Afterwards applyRemoteState can switch logging on
 * from a server payload, log prefixes and routes messages only while enabled, and flushPending
 * reports the gathered state through the SdkContext error reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's forced-in and opted-out state together with a temporary config cache file.
 */
public class ConfigCache {
	private static final String TAG = ConfigCache.class.getSimpleName();

	private final boolean verbose;
	/**
	 * Set once; on the full constructor path it comes from whether the device id is in the stored
	 * opted-out set, not from the constructor argument.
	 */
	private final boolean optedOut;

	/**
	 * Gates log(); isEnabled, setEnabled and applyRemoteState read and write it under the instance
	 * monitor.
	 */
	private boolean enabled;

	private final Context appContext;

	private final File cacheFile;
	/**
	 * Why a cache state was detected; null when none. flushPending reports it when it is
	 * non-empty.
	 */
	private String cacheSource;

	private boolean forcedIn;
	CachedResponse lastResponse;
	/**
	 * Cleared by flushPending once it has been reported.
	 */
	CachedResponse cachedResponse;
	/**
	 * Stays empty unless opting out was requested and this process was found. An empty name
	 * selects the shared file names below.
	 */
	private String processName = "";
	private static final String[] STRINGS = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "" };

	/**
	 * Construct a ConfigCache object backed by the given contexts.
	 *
	 * @param context    the Android Context, used for location of file storage
	 * @param sdkContext the Apptimize SDK context, used to load stored responses
	 */
	public ConfigCache(final Context context, final SdkContext sdkContext, boolean optedOut, boolean verbose) {
		this.cacheSource = null;
		this.enabled = false;
		this.forcedIn = false;

		appContext = context.getApplicationContext();
		this.verbose = verbose;

		// Fast path: with neither flag set, no storage is touched and logging starts enabled.
		// cacheFile stays null, so readCacheFile, writeCache and clearCacheFile would throw
		// NullPointerException on such an instance.
		if (!verbose && !optedOut) {
			cacheFile = null;
			this.optedOut = false;
			cacheSource = null;
			forcedIn = false;
			enabled = true;
			return;
		}

		// Matches this process's pid against the running app processes. Any failure, including a
		// null process list, is caught by the handler below.
		if (optedOut) {
			try {
				int pid = android.os.Process.myPid();
				ActivityManager am = (ActivityManager) context.getSystemService(STRINGS[10]);
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
					if (processInfo.pid == pid) {
						processName = processInfo.processName;
						break;
					}
				}
			} catch (Exception e) {
				// The process name stays empty when it cannot be read.
			}
		}

		// Both response names derive from processName, so these loads must follow the lookup
		// above.
		cachedResponse = ResponseStore.loadResponse(context, sdkContext, getPrimaryFileName());
		if (cachedResponse != null) {
			Log2.logDebugLocal(TAG, STRINGS[13] + cachedResponse.getTimestamp().getTime() + " " + cachedResponse.getTimestamp()
					+ STRINGS[7] + cachedResponse.getBody());
		}

		lastResponse = ResponseStore.loadLastResponse(context, sdkContext, getSecondaryFileName());
		if (lastResponse != null) {
			Log2.logDebugLocal(TAG, STRINGS[15] + lastResponse.getTimestamp().getTime() + " " + lastResponse.getTimestamp());
		}

		// The file is read and then deleted, so its content counts as a cache source on only one
		// construction after writeCache stores it.
		cacheFile = new File(context.getCacheDir(), getCacheFileName());
		cacheSource = readCacheFile();

		if (cacheSource != null) {
			recordCurrentId();
			cacheFile.delete();
		}

		// A cached response whose body starts with the marker also counts as a cache source.
		if ((cachedResponse != null) && (null != cachedResponse.getBody()) && (cachedResponse.getBody().length() > 0) &&
				(cachedResponse.getBody().split("").length > 0) && cachedResponse.getBody().split("")[0].equals(STRINGS[14])) {
			cacheSource = STRINGS[11];
			recordCurrentId();
		}

		// Without a cache source, use the cached response if it is less than a minute newer than the last response.
		if ((cacheSource == null) && (cachedResponse != null)) {
			// Passes when the cached timestamp is below last plus 60,000 ms: cached 1,000,030,000
			// against last 1,000,000,000 passes (limit 1,000,060,000), and any cached response
			// older than the last one passes too.
			if ((lastResponse != null) && (cachedResponse.getTimestamp().getTime() < (lastResponse.getTimestamp().getTime() + 60000))) {
				cacheSource = STRINGS[12];
				recordCurrentId();
			}
		}

		Set<String> optedOutSet = loadStringSet(STRINGS[17]);
		this.optedOut = optedOutSet.contains(DeviceIdentity.getDeviceId());
		Log2.logDebugLocal(TAG, STRINGS[8] + this.optedOut + STRINGS[16] + optedOutSet);

		Set<String> forcedInSet = loadStringSet(STRINGS[9]);
		this.forcedIn = forcedInSet.contains(DeviceIdentity.getDeviceId());
		// enabled ends equal to forcedIn, so here the device is enabled only when its id is in the
		// stored forced-in set.
		this.enabled = forcedIn;
	}

	/**
	 * Returns the content up to the first delimiter match. It returns null when the file is
	 * missing, empty (next() throws) or unreadable, and the scanner is closed on every path.
	 */
	public String readCacheFile() {
		if (!cacheFile.exists()) {
			return null;
		}

		Scanner scanner = null;
		try {
			scanner = new Scanner(cacheFile, STRINGS[1]);
			return scanner.useDelimiter(STRINGS[2]).next();
		} catch (Exception e) {
			Log2.logDebugLocal(TAG, STRINGS[0] + e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		return null;
	}

	/**
	 * Reads a stored JSON id set, adds this device's id and saves the array back. Being a set, a
	 * repeated id is stored once.
	 */
	private void recordCurrentId() {
		String deviceId = DeviceIdentity.getDeviceId();
		Log2.forceWarning(TAG, STRINGS[27] + cacheSource);

		Set<String> forcedInSet = loadStringSet(STRINGS[28]);
		forcedInSet.add(deviceId);
		saveString(STRINGS[29], new JSONArray(forcedInSet).toString());
	}

	/**
	 * Overwrites the stored forced-in set with the payload's. The finally block still checks the
	 * device if saving throws, and that exception then propagates. Forcing in is one-way here,
	 * since nothing in this method clears enabled.
	 */
	public void applyRemoteState(JSONObject newStateJson){
        Set<String> newOptedOutSet = parseIdSet(newStateJson, STRINGS[36]);
        Set<String> newForcedInSet = parseIdSet(newStateJson, STRINGS[35]);
        try {
            saveString(STRINGS[37], new JSONArray(newForcedInSet).toString());
        } finally {
            if (newForcedInSet.contains(DeviceIdentity.getDeviceId())) {
                boolean apptimizeDisable = false;
                synchronized (this) {
                    if (!enabled) {
                        apptimizeDisable = true;
                    }
					enabled = true;
                    forcedIn = true;
                }

                // Called outside the lock, and only on a disabled-to-enabled transition, so a
                // repeated payload does not trigger it twice.
                if (apptimizeDisable){
                    Apptimize.onForcedIn();
                }
            }
        }
    }

	/**
	 * Includes the device id, and the process name when known, so separate processes each use
	 * their own file.
	 */
	private String getCacheFileName() {
		if (processName.equals("")) {
			return STRINGS[5] + DeviceIdentity.getDeviceId();
		} else {
			return STRINGS[6] + processName + "" + DeviceIdentity.getDeviceId();
		}
	}

	private String getPrimaryFileName() {
		if (processName.equals("")) {
			return STRINGS[30];
		} else {
			return STRINGS[31] + processName;
		}
	}

	private String getSecondaryFileName() {
		if (processName.equals("")) {
			return STRINGS[32];
		} else {
			return STRINGS[33] + processName;
		}
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public String getCacheFilePath(Context context) {
		return ResponseStore.getFile(context, getPrimaryFileName()).getAbsolutePath();
	}

	public synchronized void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns false without logging when disabled, so callers can fall back to normal logging. The
	 * prefix prefers forcedIn, then verbose; forcedIn is read without the lock.
	 */
	public boolean log(final ApptimizeOptions.LogLevel level, final String tag, final String message) {
		if (isEnabled()) {
			String pre;
			if (forcedIn) {
				pre = STRINGS[20] + DeviceIdentity.getDeviceId() + STRINGS[21];
			} else if (verbose) {
				pre = STRINGS[18];
			} else {
				pre = STRINGS[19];
			}

			final String newMessage = pre + message;
			switch (level) {
			case VERBOSE:
				Log2.forceVerboseLocal(tag, newMessage);
				break;
			case DEBUG:
				Log2.forceDebugLocal(tag, newMessage);
				break;
			case INFO:
				Log2.forceInfoLocal(tag, newMessage);
				break;
			case WARNING:
				Log2.forceWarningLocal(tag, newMessage);
				break;
			case ERROR:
				Log2.forceErrorLocal(tag, newMessage);
				break;
			}

			return true;
		}
		return false;
	}

	/**
	 * Overwrites the file the next construction will consume. Returns false if opening, encoding,
	 * writing or closing fails; a close failure overrides an earlier true.
	 */
	public synchronized boolean writeCache(String change) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(cacheFile);
			byte[] data = change.getBytes(STRINGS[4]);
			fileOutputStream.write(data, 0, data.length);
			fileOutputStream.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
	}

	public synchronized void clearCacheFile() {
		cacheFile.delete();
	}

	public synchronized boolean isInactive() {
		// True only when the device is neither opted out nor enabled.
		return !optedOut && !enabled;
	}

	/**
	 * Always returns a new mutable set. It is empty when the key is absent; on malformed JSON,
	 * items read before the error are kept.
	 */
	private synchronized Set<String> loadStringSet(String key) {
		Set<String> resultSet = new HashSet<String>();
		String jsonSetString = PreferenceStore.getInstance().getString(appContext, key, null);
		if (jsonSetString != null){
			try {
				JSONArray jsonSet = new JSONArray(jsonSetString);
				for(int i=0; i < jsonSet.length(); i++){
					resultSet.add(jsonSet.getString(i));
				}
			} catch (JSONException e) {
				Log2.logError(TAG, STRINGS[3], e);
			}
		}

		return resultSet;
	}

	private synchronized void saveString(String key, String data) {
		PreferenceStore.getInstance().putString(appContext, key, data);
	}

	/**
	 * A missing or non-array key gives an empty set; an element that fails getString is logged and
	 * skipped.
	 */
	private static Set<String> parseIdSet( JSONObject newStateJson, String subKey){
		Set<String> resultSet = new HashSet<String>();

		JSONArray statusArray = newStateJson.optJSONArray(subKey);
		if (statusArray != null){
			for(int i=0; i < statusArray.length(); i++){
				try {
					resultSet.add(statusArray.getString(i));
				} catch (JSONException e) {
					Log2.logError(TAG, STRINGS[34], e);
				}
			}
		}

		return resultSet;
	}

	/**
	 * Reports any cached response and the cache state to the given SdkContext.
	 */
	public void flushPending(SdkContext sdkContext){
		// The cached response is reported once and then dropped, so a second call reports only the
		// cache state.
		if (cachedResponse != null) {
			Map<String, String> metaData = new HashMap<String, String>();
			if ((null != cachedResponse.getBody()) && (cachedResponse.getBody().length() > 0)) {
				metaData.put(STRINGS[22], cachedResponse.getBody());
			}
			sdkContext.getErrorReporter().report(ErrorType.CACHED_RESPONSE, metaData);
			cachedResponse = null;
		}

		// A non-empty cacheSource takes precedence: the bare opted-out report is sent only without
		// one.
		if ((cacheSource != null) && (cacheSource.length() != 0)) {
			Map<String, String> metaData = new HashMap<String, String>();
			metaData.put(STRINGS[23], cacheSource);
			sdkContext.getErrorReporter().report(ErrorType.CACHE_STATE, metaData);
		} else if (optedOut) {
			sdkContext.getErrorReporter().report(ErrorType.CACHE_STATE);
		}
	}

	/**
	 * Passes every response-directory file whose name has one of three prefixes to loadResponse
	 * and discards the results. A null listing from listFiles is tolerated.
	 */
	public static void cleanupOldFiles(Context context, SdkContext sdkContext) {
		File cacheDir = ResponseStore.getDirectory(context);
		File[] cacheFiles = cacheDir.listFiles();
		if (cacheFiles != null && cacheFiles.length > 0) {
			for (File file : cacheFiles) {
				if (file.getName().startsWith(STRINGS[25]) || file.getName().startsWith(STRINGS[26]) ||
						file.getName().startsWith(STRINGS[24])) {
					ResponseStore.loadResponse(context, sdkContext, file.getName());
				}
			}
		}
	}
}
