package com.apptimize;

/**
 * The message that an activity of the app started.
 */
class StartBuilder extends MessageBuilder<StartBuilder, BuildFlags> {
    private StartBuilder() {
        super(4, "start");
    }

    static StartBuilder create() {
        return new StartBuilder();
    }

    @Override
    protected StartBuilder self() {
        return this;
    }
}
