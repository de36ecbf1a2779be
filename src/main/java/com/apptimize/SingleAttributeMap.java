package com.apptimize;

import java.util.HashMap;

/**
 * The attributes map of one attribute, as ExperimentManager applies a single attribute; a null value removes it.
 */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
