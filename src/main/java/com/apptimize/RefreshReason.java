package com.apptimize;

import java.util.Locale;

/**
 * Why the library had to wait for its configuration; logged when the configuration did not arrive in time.
 */
enum RefreshReason {
    VARIABLE_ACCESS;

    String getMessage() {
        return name().toLowerCase(Locale.US);
    }
}
