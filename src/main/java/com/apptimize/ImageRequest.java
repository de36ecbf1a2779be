package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * The image loader's value context: a drawable that was loaded from an image URI marks that
 * image as in use in the disk cache, so the next trim keeps it.
 */
class ImageRequest implements ValueContext {
    private final ImageLoader loader;

    ImageRequest(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void use(Drawable drawable) {
        URI uri;
        synchronized (loader) {
            uri = loader.uriByDrawable.get(drawable);
        }
        if (uri != null) {
            loader.diskCache.touch(uri);
        }
    }
}
