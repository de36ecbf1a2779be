/*
 * A no-argument action that is run through invoke.
 */
package com.apptimize;

public interface Callback {
    void invoke();
}
