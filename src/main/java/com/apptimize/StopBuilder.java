package com.apptimize;

/**
 * The message that an activity of the app stopped; attribute batches after it are not recorded (code {@link BuildFlags#SUSPEND}).
 */
class StopBuilder extends MessageBuilder<StopBuilder, BuildFlags> {
    private StopBuilder() {
        super(BuildFlags.SUSPEND, "stop");
    }

    static StopBuilder create() {
        return new StopBuilder();
    }

    @Override
    protected StopBuilder self() {
        return this;
    }
}
