/*
 * Gathers the SDK's environment checks: whether the app is debuggable or signed with an accepted
 * certificate, what kind of device it runs on, which process is current, and whether a saved
 * application key is valid. Every message, key and comparison value comes from a string table that
 * is decoded once when the class loads, so the other members can only run after that initializer
 * has finished. Several checks build on one another: isRestrictedDevice, isEmulator,
 * hasBuildSuffix and isDeviceType all read the one device property that readDeviceProperty caches,
 * and validateSavedKey and readStoredString read and write state through PreferenceStore. Results
 * that are costly to get (the debuggable flag and the device property) are kept in static fields
 * after the first successful call.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, package and process checks used by the SDK.
 */
public class SetupChecks {
    /**
     * Holds decoded strings that the methods look up by fixed index; it is assigned once, in the
     * static initializer, and is never changed afterwards.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // Decoding into a separate array and assigning the field only at the end means the field
        // is never seen half filled.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        stringTable = decoded;
    }

    public static final String logTag = SetupChecks.class.getSimpleName();

    // Table strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String value) {
        // Each character is XOR-ed with the key chosen by its position modulo 5, so index 7 uses
        // the third key value; running decode again on the result restores the input, and
        // interning makes equal decoded strings share one instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns stored string.
     */
    public static String readStoredString(final Context context, SdkContext sdkContext) {
        final Context appContext = context.getApplicationContext();
        // The AtomicReference lets StoredStringReader hand back its result through an object it
        // shares with this method.
        final AtomicReference<String> resultStoredString = new AtomicReference<String>(null);

        resultStoredString.set(PreferenceStore.getInstance().getString(appContext,
                stringTable[4], null/*default value*/));

        // The fallback reader runs only when the preference lookup gave null. Whatever it has
        // stored in the reference when execute returns is the value this method returns, and that
        // may still be null.
        if (resultStoredString.get() == null) {
            PreferenceStore.getInstance().execute(appContext, new StoredStringReader(resultStoredString));
        }
        return resultStoredString.get();
    }

    public static boolean isMainThread() {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    /**
     * The certificate check passes only when a subject's parts include all three of these entries.
     */
    private static final Set<String> trustedSubjectParts = new HashSet<String>(
            Arrays.asList(new String[]{
                    stringTable [45],
                    stringTable [43],
                    stringTable [44]
            })
    );

    /**
     * Stays null until the first isDebuggable call; it is guarded by the class lock because
     * isDebuggable is static synchronized.
     */
    private static Boolean cachedDebuggable = null;

    // The result is computed once and cached.
    public static synchronized boolean isDebuggable(Context context, SdkContext sdkContext) {
        // A false result is cached as well, so once the check fails, later calls never look at the
        // signatures again.
        if (cachedDebuggable == null) {
            cachedDebuggable = hasTrustedSignature(context, sdkContext);
        }

        return cachedDebuggable;
    }

    private static boolean hasTrustedSignature(Context context, SdkContext sdkContext) {
        // A build with the debuggable flag counts as passing without looking at any signature.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, a warning is logged and the check fails. Failing
            // to create the certificate factory below also logs a warning and fails.
            Log2.forceWarning(logTag, stringTable [42], e);
            return false;
        }

        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance(stringTable [39]);
        } catch (CertificateException e) {
            Log2.forceWarning(logTag, stringTable [41], e);
            return false;
        }

        // The first signature that matches ends the check with true. A signature that cannot be
        // parsed is logged and skipped, so one bad entry does not stop the others from being
        // checked.
        for (Signature signature : packageInfo.signatures) {
            try {
                InputStream signatureStream = new ByteArrayInputStream(signature.toByteArray());
                final X509Certificate cert =
                        (X509Certificate) factory.generateCertificate(signatureStream);
                final String subject =
                        cert.getSubjectX500Principal().getName();
                final Set<String> subjectParts =
                        new HashSet<String>(Arrays.asList(subject.split("")));

                if (subjectParts.containsAll(trustedSubjectParts)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // A non-matching certificate is reported only when the package is flagged
                    // debuggable and an SdkContext was given; a null sdkContext skips the report.
                    if (sdkContext != null) {
                        sdkContext.getErrorReporter().report(ErrorType.UNTRUSTED_SIGNATURE, new CertificateEvent(cert));
                    }
                }
            } catch (CertificateException e) {
                Log2.logWarning(logTag, stringTable [40], e);
            }
        }

        return false;
    }

    public static String resolveDeviceName(ApptimizeOptions options, String deviceId) {
        if(options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        // Without a configured name, the result is the model followed by the first six characters
        // of the ID: an ID of "abcdef123" gives MODEL + " abcdef". An ID shorter than six
        // characters makes substring throw StringIndexOutOfBoundsException.
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context context, boolean limitAdTracking) {
        final JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put(stringTable [17], stringTable [16]);
            deviceInfo.put(stringTable [18], stringTable [19]);
            deviceInfo.put(stringTable [14], Build.VERSION.RELEASE);
            deviceInfo.put(stringTable [15], limitAdTracking);
            deviceInfo.put(stringTable [20], getAppVersionName(context));
        } catch (JSONException e) {
            // rethrow throws the JSONException itself unchanged, and the outer throw is never
            // reached; it only tells Java that this branch ends here.
            throw SetupChecks.<RuntimeException>rethrow(e);
        }

        return deviceInfo;
    }

    public static String getSystemProperty() {
        try {
            return System.getProperty(stringTable [0] /*key*/, stringTable [1] /*default value*/);
        } catch (IllegalArgumentException e) {
            // When the lookup rejects the key, the same default entry is returned.
            return stringTable [1];
        }
    }

    /**
     * Once this holds a non-null value, readDeviceProperty returns it with no further work. The
     * field is not synchronized, so two threads may each compute it the first time.
     */
    private static String cachedDeviceProperty = null;

    // Returns the cached device property. It is read by reflection first; if that fails, by running
    // a command, and if that fails too, the system property fallback is used.
    public static String readDeviceProperty(SdkContext sdkContext) {
        // A cached value skips every step below, including the error report.
        if (cachedDeviceProperty != null) return cachedDeviceProperty;

        try {
            Class<?> systemPropClass = Class.forName(stringTable [28]);
            Method getMethod = systemPropClass.getMethod(stringTable [26], String.class);
            // The method is invoked with a null receiver, so it is called as a static method. Only
            // the four exception types caught here lead to the command fallback; any other
            // exception reaches the caller.
            String deviceName = (String) getMethod.invoke(null, stringTable [30]);
            cachedDeviceProperty = deviceName;
            return deviceName;
        } catch (ClassNotFoundException e) {
            Log2.forceVerbose(logTag, stringTable [23], e);
        } catch (NoSuchMethodException e) {
            Log2.forceVerbose(logTag, stringTable [29], e);
        } catch (IllegalAccessException e) {
            Log2.forceDebug(logTag, stringTable [25], e);
        } catch (InvocationTargetException e) {
            Log2.forceDebug(logTag, stringTable [22], e);
        }

        Process cmd = null;
        try {
            cmd = Runtime.getRuntime().exec(stringTable [24]);
            BufferedReader r = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
            // Only the first line of the command's output is used.
            String deviceName = r.readLine();
            // No output line: the fallback below gives the property.
            if (deviceName != null) {
                cachedDeviceProperty = deviceName;
                return deviceName;
            }
        } catch (IOException | RuntimeException e) {
            Log2.forceDebug(logTag, stringTable [27], e);
        } finally {
            // Ends the child and closes its streams.
            if (cmd != null) {
                cmd.destroy();
            }
        }

        // The error is reported only after both the reflective lookup and the command have failed,
        // and sdkContext must not be null at this point.
        sdkContext.getErrorReporter().report(ErrorType.DEVICE_PROPERTY);
        String deviceName = getSystemProperty();
        cachedDeviceProperty = deviceName;

        return deviceName;
    }

    public static boolean isRestrictedDevice(SdkContext sdkContext) {
        // This call and the one inside isEmulator read the same cached property, so the command
        // runs at most once across both.
        String deviceName = readDeviceProperty(sdkContext);

        // The result is true only when the property starts with entry 6, is not exactly entry 5,
        // and is not an emulator name.
        if (!deviceName.startsWith(stringTable [6])) {
            return false;
        }

        if (deviceName.equals(stringTable [5])) {
            return false;
        }

        return !isEmulator(sdkContext);
    }

    public static boolean isEmulator(SdkContext sdkContext) {
        String deviceName = readDeviceProperty(sdkContext);

        // An emulator is either an exact match with entry 8 or any name that starts with entry 7.
        return (deviceName.equals(stringTable [8]) ||
                deviceName.startsWith(stringTable [7]));
    }

    public static boolean hasBuildSuffix(SdkContext sdkContext) {
        return readDeviceProperty(sdkContext).endsWith(stringTable [32]);
    }

    public static boolean isDeviceType(SdkContext sdkContext) {
        return readDeviceProperty(sdkContext).equals(stringTable [13]);
    }

    /**
     * Creates settings with an empty text; on API 14 and later they are passed through ClipboardHelper.
     */
    public static ClipboardText createSettings(Context context) {
        // The text is set to empty before the version check, so callers on every API level get a
        // ClipboardText with text.
        ClipboardText settings = new ClipboardText();

        ClipboardText.setText(settings, "");

        // Below API 14 the settings are returned unchanged, without ClipboardHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return settings;
        }

        return ClipboardHelper.applyClipboardText(context, settings);
    }

    // Checks the key against the given application ID. A successful check is saved in preferences
    // and later calls return true right away.
    public static boolean validateSavedKey(Context context, String applicationId,
                ClipboardText keyEditText, NetworkClient networkClient, SdkContext sdkContext) {
        // Only a successful check is saved, so a key that fails is checked again over the network
        // on every call.
        if (PreferenceStore.getInstance().getBoolean(context, stringTable [12], false /*default value*/)) {

            Log2.logDebug(logTag, stringTable [11]);
            return true;
        }
        String applicationKey = ClipboardText.getText(keyEditText);

        // The application ID must end with the key's first 12 characters.
        if (applicationKey.length() < 12 ||
                !applicationId.endsWith(applicationKey.substring(0, 12))) {
            return false;
        }

        final AtomicBoolean resultCorrectKey = new AtomicBoolean(false);
        final String requestKey = applicationKey;
        // ValidationTask reports success by setting resultCorrectKey; this method reads the flag
        // only after the future has completed.
        Future<?> completionFuture = Schedulers.executor.submit(new ValidationTask(requestKey, networkClient, context, sdkContext, resultCorrectKey));
        try {
            // The calling thread waits here until the task has finished.
            completionFuture.get();
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (final ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (resultCorrectKey.get()) {
            PreferenceStore.getInstance().putBoolean(context, stringTable [12], true /*value*/);

            return true;
        }

        // The rejected key is appended to the error message.
        Log2.logError(logTag, stringTable [9] + applicationKey);

        return false;
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0/*flags*/);

            // getCurrentProcessName returns an empty string when it cannot find the current
            // process, and then this comparison fails unless the declared process name is also
            // empty.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Log2.forceError(logTag, stringTable [21]);
            return false;
        }
    }

    // Returns true if any activity runs in a process other than the application's own.
    public static boolean hasSeparateProcessActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // A package that declares no activities has none in a separate process.
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.forceError(logTag, stringTable [31]);
            // When the package cannot be found, the method answers true, so callers act as if a
            // separate process might exist.
            return true;
        }
    }

    public static String getCurrentProcessName(Context context) {
        // A null manager is treated the same as a null process list: both give an empty string.
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable [38]);
        List<ActivityManager.RunningAppProcessInfo> runningApps =
                manager == null ? null : manager.getRunningAppProcesses();

        if (runningApps == null) {
            Log2.logDebugLocal(logTag, stringTable [36]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo process : runningApps) {
            // The current process is found by matching its pid against each running process.
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        Log2.logDebugLocal(logTag, stringTable [37]);

        return "";
    }

    public static String getServiceProcessName(Context context, String className) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    // The class name must match the declared service name exactly; when no service
                    // matches, a debug message with the class name is logged and an empty string
                    // is returned.
                    if (serviceInfo.name != null && serviceInfo.name.equals(className)) {
                        return serviceInfo.processName;
                    }
                }
            }
            Log2.logDebugLocal(logTag, stringTable [35] + className + stringTable [34]);

            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Log2.forceError(logTag, stringTable [33]);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0/*flags*/);
            // This returns the package's declared version name, which may be null when none is
            // set; the table default is used only when the package cannot be found.
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.forceDebug(logTag, stringTable [3], e);
            return stringTable [2];
        }
    }

    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is raised, and only when it is lowercase: "acme" becomes "Acme",
        // while "ACME" and "Acme" are left as they are.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }
    
    public static String getSdkVersion() {
        // The API level as a decimal string, for example 28 becomes "28".
        return Integer.toString(Build.VERSION.SDK_INT);
    }
    
    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false; otherwise the annotation is looked up on the activity's
        // runtime class.
        return (activity != null) && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased at run time, so the Throwable is thrown unchanged. Because
        // callers fix T to RuntimeException, they need no throws clause even when the exception is
        // checked.
        throw (T) thrown;
    }
}
