/*
 * Non-instantiable holder; reset delegates to HookRegistry.cleanupIfNotReady, and class loading
 * sets HookRegistry.debug to false.
 */
package com.apptimize;

class StateResetHelper {
    static {
        HookRegistry.debug = false;
    }

    private StateResetHelper() {
    }

    static void resetJavaObjects(String logtag) {
        HookRegistry.cleanupIfNotReady();
    }
}
