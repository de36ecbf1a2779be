package com.apptimize;

import java.util.HashSet;

/**
 * The names of the properties whose values are images (the image loader's parser types).
 */
class ImagePropertyNames extends HashSet<String> {
    private static final String[] names = {""/** 0 */, ""/** 1 */};

    ImagePropertyNames() {
        for (String name : names) {
            add(name);
        }
    }
}
