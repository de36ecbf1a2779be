/*
 * A checked exception that carries the capture session it concerns.
 */
package com.apptimize;

class NotConnectedException extends Exception {
    final CaptureSession capture;

    NotConnectedException(CaptureSession capture) {
        this.capture = capture;
    }
}
