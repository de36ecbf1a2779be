package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads the records ConfigCache keeps in files of its own directory. A file holds the time it was written
 * (ms since the epoch) on its first line and the record's text after it.
 */
final class ResponseStore {
    private static final String TAG = ResponseStore.class.getSimpleName();
    private static final String DIRECTORY = "responses";

    private ResponseStore() {
    }

    static File getDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    /** Reads the record and removes its file, so that each record is read once; null when there is none. */
    static CachedResponse loadResponse(Context context, SdkContext sdkContext, String name) {
        File file = getFile(context, name);
        CachedResponse response = read(file, sdkContext);
        if (file.isFile()) {
            file.delete();
        }
        return response;
    }

    /** Reads the record and keeps its file; null when there is none. */
    static CachedResponse loadLastResponse(Context context, SdkContext sdkContext, String name) {
        return read(getFile(context, name), sdkContext);
    }

    private static CachedResponse read(File file, SdkContext sdkContext) {
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            String text;
            try {
                text = new String(Checks.readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            int end = text.indexOf('\n');
            long time = Long.parseLong(end < 0 ? text.trim() : text.substring(0, end).trim());
            return new CachedResponse(new Date(time), end < 0 ? "" : text.substring(end + 1));
        } catch (IOException | NumberFormatException e) {
            Log2.logWarning(TAG, "", e);
            sdkContext.getErrorReporter().report(ErrorType.STORAGE_ERROR, e);
        }
        return null;
    }
}
