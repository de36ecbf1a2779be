package com.apptimize;

/**
 * The message that an activity of the app started.
 */
class SnapshotBuilder extends Request<SnapshotBuilder, BuildFlags> {
    private SnapshotBuilder() {
        super(4, "start");
    }

    static SnapshotBuilder create() {
        return new SnapshotBuilder();
    }

    @Override
    protected SnapshotBuilder self() {
        return this;
    }
}
