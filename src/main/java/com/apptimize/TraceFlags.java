/*
 * A single static boolean, TRACE, which stays false until some code sets it.
 */
package com.apptimize;

class TraceFlags {
    static boolean TRACE;
}
