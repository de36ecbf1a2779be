package com.apptimize;

/**
 * A code-block test: the app implements {@link #baseline()} and one public no-argument method per variant;
 * the library calls the method of the variant this device is in, or the baseline.
 */
public interface ApptimizeTest {
    void baseline();
}
