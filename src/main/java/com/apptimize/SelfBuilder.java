/*
 * Concrete builder whose self() returns this same instance; its constructor is private.
 */
package com.apptimize;

class SelfBuilder extends BaseBuilder<SelfBuilder> {
    private SelfBuilder() {

    }

    @Override
    protected SelfBuilder self() {
        return this;
    }

}
