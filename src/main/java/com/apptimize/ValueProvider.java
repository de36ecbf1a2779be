package com.apptimize;

/**
 * Gives the current value of a dynamic variable.
 */
interface ValueProvider {
    Object getValue();
}
