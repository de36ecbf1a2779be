package com.apptimize;

import java.util.Set;

import org.json.JSONArray;

/**
 * The message of the experiments the user is enrolled in once a configuration is applied, with a number for that configuration (its release hash, or -1).
 */
class EnrolledBuilder extends MessageBuilder<EnrolledBuilder, BuildFlags> {
    private EnrolledBuilder() {
        super(6, "enrolled");
    }

    static EnrolledBuilder create() {
        return new EnrolledBuilder();
    }

    EnrolledBuilder setReleaseHash(int releaseHash) {
        return put("limit", releaseHash);
    }

    EnrolledBuilder setSequences(Set<Long> sequences) {
        return put("sequences", new JSONArray(sequences));
    }

    @Override
    protected EnrolledBuilder self() {
        return this;
    }
}
