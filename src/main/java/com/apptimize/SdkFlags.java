/*
 * A process-wide static switch, false until some code sets it.
 */
package com.apptimize;

class SdkFlags {
    static boolean enabled;
}
