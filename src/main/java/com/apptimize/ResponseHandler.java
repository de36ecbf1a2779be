/*
 * Passes each downloaded bitmap, with its URI and version, on to the image loader. A null bitmap
 * is reported as a failed load.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the downloader's results to the image loader.
 */
class ResponseHandler {
    private final ImageLoader loader;

    ResponseHandler(ImageLoader loader) {
        this.loader = loader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int version) {
        if (bitmap == null) {
            loader.onLoadFailed(uri, version);
        } else {
            loader.onBitmapLoaded(uri, bitmap, version);
        }
    }
}
