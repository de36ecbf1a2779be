/*
 * Builds the message that carries a batch of attribute records, as a MessageBuilder subclass whose
 * self() returns this builder.
 */
package com.apptimize;

import java.util.List;

/**
 * The message of a batch of attribute records.
 */
class AttributeBatchBuilder extends MessageBuilder<AttributeBatchBuilder, BuildFlags> {
    /**
     * Private, so instances come only from create().
     */
    private AttributeBatchBuilder() {
        super(8, "records");
    }

    static AttributeBatchBuilder create() {
        return new AttributeBatchBuilder();
    }

    AttributeBatchBuilder setAttributes(List<AttributeMap> attributes) {
        return put("attributes", AttributeMap.toJSONArray(attributes));
    }

    @Override
    protected AttributeBatchBuilder self() {
        return this;
    }
}
