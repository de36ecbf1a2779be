package com.apptimize;

import java.util.List;

/**
 * Runs, on the main thread, the callbacks waiting for a completed image request.
 */
class VersionCompleteTask implements Runnable {
    private final ImageLoader loader;
    private final int version;

    VersionCompleteTask(ImageLoader loader, int version) {
        this.loader = loader;
        this.version = version;
    }

    @Override
    public void run() {
        List<Runnable> callbacks = loader.callbacks.remove(version);
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }
    }
}
