package com.apptimize;

import java.util.Set;

import org.json.JSONArray;

/**
 * The message that the set of enrolled experiments changed because attributes changed, with the time of the change.
 */
class RemovalBuilder extends MessageBuilder<RemovalBuilder, BuildFlags> {
    private RemovalBuilder() {
        super(7, "removal");
    }

    static RemovalBuilder create() {
        return new RemovalBuilder();
    }

    RemovalBuilder setSequences(Set<Long> sequences) {
        return put("sequences", new JSONArray(sequences));
    }

    RemovalBuilder setTime(long time) {
        return put("time", time);
    }

    @Override
    protected RemovalBuilder self() {
        return this;
    }
}
