package com.apptimize;

import java.util.Map;

/**
 * The message of a set of attributes tracked under a name (a namespace, or an error the library reports).
 */
class TrackEventBuilder extends MessageBuilder<TrackEventBuilder, BuildFlags> {
    private TrackEventBuilder() {
        super(2, "attributes");
    }

    static TrackEventBuilder create() {
        return new TrackEventBuilder();
    }

    TrackEventBuilder setName(String name) {
        return put("name", name);
    }

    TrackEventBuilder setProperties(Map<String, Object> properties) {
        return put("properties", properties);
    }

    @Override
    protected TrackEventBuilder self() {
        return this;
    }
}
