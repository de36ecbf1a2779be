package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * Exception classes kept apart, so that a device without them (before API 15) never loads them.
 */
final class ErrorClasses {
    /** A binder call that failed for its size: it is sent again after a short wait. */
    static final Class<?> retryableExceptionClass = TransactionTooLargeException.class;

    private ErrorClasses() {
    }
}
