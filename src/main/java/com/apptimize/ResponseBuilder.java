package com.apptimize;

/**
 * The message that an upload was taken: the server's time (-1 when unknown) and the sequence numbers of the first and last messages sent.
 */
class ResponseBuilder extends MessageBuilder<ResponseBuilder, BuildFlags> {
    private ResponseBuilder() {
        super(10, "response");
    }

    static ResponseBuilder create() {
        return new ResponseBuilder();
    }

    ResponseBuilder setServerTime(long serverTime) {
        return put("serverTime", serverTime);
    }

    ResponseBuilder setFirstSequence(long sequence) {
        return put("firstSequence", sequence);
    }

    ResponseBuilder setLastSequence(long sequence) {
        return put("lastSequence", sequence);
    }

    @Override
    protected ResponseBuilder self() {
        return this;
    }
}
