package com.apptimize;

/**
 * The message that an activity of the app stopped; attribute batches after it are not recorded (code {@link BuildFlags#SUSPEND}).
 */
class FlushBuilder extends Request<FlushBuilder, BuildFlags> {
    private FlushBuilder() {
        super(BuildFlags.SUSPEND, "stop");
    }

    static FlushBuilder create() {
        return new FlushBuilder();
    }

    @Override
    protected FlushBuilder self() {
        return this;
    }
}
