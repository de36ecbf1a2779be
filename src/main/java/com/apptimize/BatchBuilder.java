package com.apptimize;

/**
 * The marker written in place of a message when the log holds its maximum: how many messages were pending (code {@link BuildFlags#OVERFLOW}).
 */
class BatchBuilder extends Request<BatchBuilder, BuildFlags> {
    private BatchBuilder() {
        super(BuildFlags.OVERFLOW, "overflow");
    }

    static BatchBuilder create() {
        return new BatchBuilder();
    }

    BatchBuilder limit(int max) {
        return put("limit", max);
    }

    @Override
    protected BatchBuilder self() {
        return this;
    }
}
