package com.apptimize;

/**
 * The key the experiment manager keeps the editor's variable names under: the attributes the app set.
 */
final class VariableScope {
    static AttributeType current() {
        return AttributeType.USER;
    }
}
