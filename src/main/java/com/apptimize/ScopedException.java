package com.apptimize;

class ScopedException extends Exception {
    final ErrorTracker errorTracker;

    ScopedException(ErrorTracker errorTracker) {
        this.errorTracker = errorTracker;
    }
}
