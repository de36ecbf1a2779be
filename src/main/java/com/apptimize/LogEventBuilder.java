/*
 * Builds the log message for an event the app tracked, with code 1 and kind "event". Each setter
 * stores one field through MessageBuilder.put and returns the same builder, so calls chain.
 */
package com.apptimize;

import java.util.Map;

/**
 * The message of an event the app tracked: its name, type and properties.
 */
class LogEventBuilder extends MessageBuilder<LogEventBuilder, BuildFlags> {
    private LogEventBuilder() {
        super(1, "event");
    }

    static LogEventBuilder create() {
        return new LogEventBuilder();
    }

    LogEventBuilder setName(String name) {
        return put("name", name);
    }

    LogEventBuilder setType(EventType type) {
        // Stores the type's key rather than the enum; a null type throws here.
        return put("type", type.getKey());
    }

    LogEventBuilder setProperties(Map<String, Object> properties) {
        return put("properties", properties);
    }

    @Override
    protected LogEventBuilder self() {
        return this;
    }
}
