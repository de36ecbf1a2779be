/*
 * Holds one static int field, state, visible across the package.
 */
package com.apptimize;

class ControlFlags {
    static int state;
}
