/*
 * Holds one static switch shared process-wide, false until set.
 */
package com.apptimize;

class RuntimeFlags {
    static boolean enabled;
}
