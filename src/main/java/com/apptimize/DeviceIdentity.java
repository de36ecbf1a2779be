package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * This device's id (the server's device lists name it), and descriptions of the device and of errors.
 */
final class DeviceIdentity {
    private static volatile String deviceId;

    private DeviceIdentity() {
    }

    /** Takes the device's id from the system's settings; to be called once the app's context is known. */
    static void init(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            deviceId = id;
        }
    }

    /** The device's id; before {@link #init} (or when the system has none) a random id that holds for this run. */
    static String getDeviceId() {
        if (deviceId == null) {
            synchronized (DeviceIdentity.class) {
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
        }
        return deviceId;
    }

    /** The device's maker, model and Android version, as sent in request headers. */
    static String describe() {
        return Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.VERSION.RELEASE + ' ' + Build.VERSION.SDK_INT;
    }

    /** The error with its stack trace. */
    static String describe(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** How many of the values are not null. */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
