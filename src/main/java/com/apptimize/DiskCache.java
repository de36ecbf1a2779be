/*
 * Keeps each image's bytes in a file named from its URI, inside an ImageLoader folder of the app's
 * cache directory. Every method holds the cache's lock, so stores, loads and trims never
 * interleave. touch and store add the file name to the in-use set, and trimUnused deletes every
 * file whose name the set lacks.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The image loader's files, one per image URI, in a directory of the app's cache. Images touched
 * or stored since the process started are in use; a trim deletes the others.
 */
class DiskCache {
    private static final String TAG = DiskCache.class.getSimpleName();

    private final ImageLoader loader;
    private final Set<String> inUse = new HashSet<String>();

    DiskCache(ImageLoader loader) {
        this.loader = loader;
    }

    private File directory() {
        // The directory is made again on each access, so a cleared cache folder is recreated
        // before any read or write.
        File dir = new File(loader.context.getCacheDir(), ImageLoader.class.getSimpleName());
        dir.mkdirs();
        return dir;
    }

    private static String nameOf(URI uri) {
        // A name-based UUID of the URI text gives a fixed-length file name without path
        // characters, and the same URI always maps to the same file.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Marks the image as in use. */
    synchronized void touch(URI uri) {
        inUse.add(nameOf(uri));
        new File(directory(), nameOf(uri)).setLastModified(System.currentTimeMillis());
    }

    synchronized void store(URI uri, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(new File(directory(), nameOf(uri)));
        try {
            out.write(data);
        } finally {
            out.close();
        }
        inUse.add(nameOf(uri));
    }

    /** The stored image, or null. */
    synchronized byte[] load(URI uri) {
        File file = new File(directory(), nameOf(uri));
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the file length first; a stream that ends before that many
        // bytes have been read yields null rather than a partial image.
        byte[] data = new byte[(int) file.length()];
        try {
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        return null;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log2.logWarning(TAG, uri.toString(), e);
            return null;
        }
        return data;
    }

    /** Deletes the images not in use. */
    static void trimUnused(DiskCache cache) {
        synchronized (cache) {
            File[] files = cache.directory().listFiles();
            // listFiles gives null when the directory can't be listed, and then nothing is
            // deleted.
            for (File file : files == null ? new File[0] : files) {
                if (!cache.inUse.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }
}
