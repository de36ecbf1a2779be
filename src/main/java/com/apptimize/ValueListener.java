package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * One visual change: the selector path of the views it applies to (one attribute map per level
 * of the view tree, from the root), and the payload it hands the event sink when a view state
 * with it is applied. The event batch that delivered it stamps it with the batch's time.
 */
public class ValueListener {
    private final List<AttributeMap> path;
    private final Object payload;
    private Long timestamp;

    public ValueListener(List<AttributeMap> path, Object payload) {
        this.path = Collections.unmodifiableList(path);
        this.payload = payload;
    }

    List<AttributeMap> getPath() {
        return path;
    }

    public Object getPayload() {
        return payload;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
