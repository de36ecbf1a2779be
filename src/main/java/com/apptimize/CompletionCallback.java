package com.apptimize;

/**
 * Ends a fetch another process asked for (ImageLoader.fetchUri): the images are in the shared
 * disk cache now, where that process loads them from.
 */
class CompletionCallback implements Runnable {
    private final ImageLoader loader;

    CompletionCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Log2.logDebug(ImageLoader.TAG, String.valueOf(loader.drawableCache.keySet()));
    }
}
