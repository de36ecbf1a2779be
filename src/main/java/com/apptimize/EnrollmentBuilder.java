package com.apptimize;

/**
 * The message of an enrollment in an experiment, with the experiment's id.
 */
class EnrollmentBuilder extends MessageBuilder<EnrollmentBuilder, BuildFlags> {
    private EnrollmentBuilder() {
        super(3, "enrollment");
    }

    static EnrollmentBuilder create() {
        return new EnrollmentBuilder();
    }

    EnrollmentBuilder setExperimentId(long experimentId) {
        return put("time", experimentId);
    }

    @Override
    protected EnrollmentBuilder self() {
        return this;
    }
}
