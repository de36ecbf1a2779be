/*
 * A single static int shared within the package, with no logic of its own.
 */
package com.apptimize;

class FlowControl {
    static int flag;
}
