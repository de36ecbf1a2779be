package com.apptimize;

/**
 * Walks a whole configuration, handing every node to the handler.
 */
class CallbackWrapper extends ExperimentVisitor {
    CallbackWrapper(TypeMatcher handler) {
        super(null, handler);
    }
}
