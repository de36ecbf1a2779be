package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Downloads images into the disk cache on a background executor and decodes them from there.
 */
class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    private final ResponseHandler handler;
    private final ExecutorService executor;
    private final ConnectivityMonitor monitor;
    private final DiskCache diskCache;

    DownloadManager(ResponseHandler handler, Context context, ExecutorService executor,
                    ConnectivityMonitor monitor, DiskCache diskCache) {
        this.handler = handler;
        this.executor = executor;
        this.monitor = monitor;
        this.diskCache = diskCache;
    }

    /** Fetches the image and reports it, or null when it could not be had, for request {@code version}. */
    void download(final URI uri, final int version) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (!monitor.isOffline()) {
                        diskCache.store(uri, fetch(uri));
                        bitmap = loadBitmap(uri);
                    }
                } catch (IOException | RuntimeException e) {
                    Log2.logWarning(TAG, uri.toString(), e);
                }
                handler.onBitmapLoaded(uri, bitmap, version);
            }
        });
    }

    private static byte[] fetch(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + uri);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** The image from the disk cache, or null when it is not there or does not decode. */
    Bitmap loadBitmap(URI uri) {
        byte[] data = diskCache.load(uri);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
