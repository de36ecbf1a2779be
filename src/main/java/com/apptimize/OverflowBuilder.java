package com.apptimize;

/**
 * The marker written in place of a message when the log holds its maximum: how many messages were pending (code {@link BuildFlags#OVERFLOW}).
 */
class OverflowBuilder extends MessageBuilder<OverflowBuilder, BuildFlags> {
    private OverflowBuilder() {
        super(BuildFlags.OVERFLOW, "overflow");
    }

    static OverflowBuilder create() {
        return new OverflowBuilder();
    }

    OverflowBuilder limit(int max) {
        return put("limit", max);
    }

    @Override
    protected OverflowBuilder self() {
        return this;
    }
}
