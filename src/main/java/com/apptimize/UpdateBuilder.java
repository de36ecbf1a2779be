package com.apptimize;

/**
 * The message of an enrollment: {@link #setTime} takes what it is about, the experiment's id as ExperimentManager passes it.
 */
class UpdateBuilder extends Request<UpdateBuilder, BuildFlags> {
    private UpdateBuilder() {
        super(3, "enrollment");
    }

    static UpdateBuilder create() {
        return new UpdateBuilder();
    }

    UpdateBuilder setTime(long time) {
        return put("time", time);
    }

    @Override
    protected UpdateBuilder self() {
        return this;
    }
}
