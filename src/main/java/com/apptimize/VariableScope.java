package com.apptimize;

/**
 * The key the experiment manager keeps the editor's variable names under.
 */
enum VariableScope {
    APP;

    static VariableScope current() {
        return APP;
    }
}
