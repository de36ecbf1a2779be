/*
 * A single static int, mode, which stays zero until some code assigns it.
 */
package com.apptimize;

class TaskRunner {
    static int mode;
}
