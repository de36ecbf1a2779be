package com.apptimize;

import java.util.Set;

import org.json.JSONArray;

/**
 * The message of the experiments the user is enrolled in once a configuration is applied, with a number for that configuration (its release hash, or -1).
 */
class AcknowledgeBuilder extends Request<AcknowledgeBuilder, BuildFlags> {
    private AcknowledgeBuilder() {
        super(6, "enrolled");
    }

    static AcknowledgeBuilder create() {
        return new AcknowledgeBuilder();
    }

    AcknowledgeBuilder setLimit(int limit) {
        return put("limit", limit);
    }

    AcknowledgeBuilder setSequences(Set<Long> sequences) {
        return put("sequences", new JSONArray(sequences));
    }

    @Override
    protected AcknowledgeBuilder self() {
        return this;
    }
}
